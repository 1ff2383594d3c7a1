package com.motorola.partner.music.plugins

import android.app.job.JobScheduler
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.motorola.partner.music.R
import com.motorola.partner.music.ui.widgets.SoundBarView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.device.CoverPhone
import standin.host.PluginHost
import standin.host.Report
import standin.spotify.MusicApp
import standin.spotify.MusicAppService
import testing.NewProcess

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PanelTest {
    @get:Rule
    val process = NewProcess()

    private val application = RuntimeEnvironment.getApplication()
    private lateinit var host: PluginHost

    private fun view(id: Int): View = host.panel.findViewById(id)

    private fun title() = (view(R.id.title) as TextView).text.toString()

    /**
     * Describes the start, middle and end buttons in that order, as text built by Report.button.
     */
    private fun buttons() = listOf(R.id.playback_button_start, R.id.playback_button_middle, R.id.playback_button_end)
        .map { Report.button(view(it) as ImageButton) }

    /**
     * Every click is followed by a settle before the next check.
     */
    private fun click(id: Int) {
        view(id).performClick()
        CoverPhone.settle()
    }

    /**
     * Scrolls first, since RecyclerView only creates view holders for positions it has laid out.
     */
    private fun clickItem(position: Int) {
        val list = view(R.id.recommendation) as RecyclerView
        list.scrollToPosition(position)
        CoverPhone.settle()
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        CoverPhone.settle()
    }

    /**
     * Renders the panel once before reading whether the sound bar's drawable is running.
     */
    private fun soundBarRunning(): Boolean {
        Report.frame(host.panel)
        return (view(R.id.ic_now_playing) as SoundBarView).animatedDrawable.isRunning
    }

    private fun position(musicApp: MusicAppService) = musicApp.session.controller.playbackState.position

    private fun startedClass() = shadowOf(application).nextStartedActivity?.component?.shortClassName

    @Test
    fun connectShowsRecommendationsWithArtAndThePlayer() {
        MusicApp.install(application)
        host = PluginHost(application)
        val list = view(R.id.recommendation) as RecyclerView
        assertEquals(5, list.adapter!!.itemCount)
        assertTrue(Report.shownImages(list) > 0)
        assertEquals(View.GONE, view(R.id.shimmer).visibility)
        assertEquals("Morning Drive", title())
        assertNotNull((view(R.id.playback_preview) as ImageView).drawable)
        // Before playback starts, the collection button is disabled and the middle button offers
        // play.
        assertEquals(
            listOf("ic_playback_add_collection (disabled)", "ic_playback_play", "ic_playback_next"), buttons()
        )
        assertFalse(soundBarRunning())
        click(R.id.playback_button_middle)
        assertEquals("The Placeholders", (view(R.id.subtitle) as TextView).text.toString())
        assertTrue(soundBarRunning())
    }

    @Test
    fun buttonsItemsAndTheAppButtonDriveTheMusicApp() {
        val musicApp = MusicApp.install(application)
        host = PluginHost(application)
        click(R.id.playback_button_middle)
        // Once playing, the collection button is enabled and the middle button offers pause.
        assertEquals(listOf("ic_playback_add_collection", "ic_playback_pause", "ic_playback_next"), buttons())
        click(R.id.playback_button_end)
        assertEquals("City Lights", title())
        // The start button toggles the collection: the first click adds standin2, and the second
        // click removes it.
        click(R.id.playback_button_start)
        assertEquals(setOf("spotify:track:standin2"), musicApp.collection)
        assertEquals("ic_playback_remove_collection", buttons()[0])
        click(R.id.playback_button_start)
        assertTrue(musicApp.collection.isEmpty())
        click(R.id.playback_button_middle)
        assertFalse(soundBarRunning())

        // The last track has no next: seeking takes the place of collection and next.
        clickItem(4)
        assertEquals("Last Call", title())
        assertEquals(listOf("ic_playback_seek_minus", "ic_playback_pause", "ic_playback_seek_plus"), buttons())
        click(R.id.playback_button_middle)
        // Seeking is checked while paused, so the position does not run on between reads.
        val paused = position(musicApp)
        click(R.id.playback_button_end)
        // With the position paused at p, the end button seeks to p + 15,000 and the start button
        // back to p.
        assertEquals(paused + 15_000L, position(musicApp))
        click(R.id.playback_button_start)
        assertEquals(paused, position(musicApp))
        click(R.id.playback_button_middle)
        assertTrue(soundBarRunning())

        click(R.id.spotify_button)
        assertEquals(".ui.activities.FlipOpenContinueActivity", startedClass())
        val job = application.getSystemService(JobScheduler::class.java).getPendingJob(3002)
        // The job carries the id of the playing item, standin6.
        assertEquals("spotify:track:standin6", job.extras.getString("media_id"))

        // Tapping the titles opens the full-screen activity.
        click(R.id.playback_titles)
        assertEquals(".CliMusicActivity", startedClass())
        // Hiding the plugin ends its foreground service.
        host.plugin.onPluginHidden()
        CoverPhone.settle()
        assertTrue(shadowOf(host.service).isForegroundStopped)
    }

    @Test
    fun aLapsedSubscriptionShowsTheSubscriptionViewAndItemsLaunchIt() {
        // The app's playback fails, so the subscription view replaces the controls.
        MusicApp.install(application).failPlayback()
        host = PluginHost(application)
        assertEquals(View.VISIBLE, view(R.id.playback_subscription).visibility)
        assertEquals(View.GONE, view(R.id.playback_controls).visibility)
        val scheduler = application.getSystemService(JobScheduler::class.java)
        clickItem(0)
        assertEquals(".ui.activities.FlipOpenContinueActivity", startedClass())
        // In this state an item tap schedules job 3001 rather than 3002.
        assertNotNull(scheduler.getPendingJob(3001))
        click(R.id.playback_titles)
        assertEquals(".CliMusicActivity", startedClass())
    }

    @Test
    fun failedRecommendationsShowTheErrorView() {
        // With no music app, the panel container's first child is the browser error text, and no
        // player is added.
        MusicApp.uninstall(application)
        host = PluginHost(application)
        val content = (view(R.id.panel_container) as ViewGroup).getChildAt(0)
        assertEquals(application.getString(R.string.browser_error), (content as TextView).text.toString())
        assertNull(host.panel.findViewById(R.id.player))
    }
}
