package com.motorola.partner.music

import android.app.job.JobScheduler
import android.content.Intent
import android.support.v4.media.session.MediaControllerCompat
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.artwork.ArtworkPaletteLoader
import app.artwork.BackgroundTransition
import b4.MediaBrowserRepository
import com.motorola.partner.music.ui.widgets.SoundBarView
import common.MediaProviderUris
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import standin.device.CoverPhone
import standin.host.Report
import standin.spotify.MusicApp
import standin.web.ExperiencesServer
import testing.NewProcess
import java.nio.file.Path

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CliMusicActivityTest {
    @get:Rule
    val process = NewProcess()

    private val application = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<CliMusicActivity>

    /**
     * Finds a view in the launched activity. The caller picks the view type, and a wrong type
     * fails at the cast.
     */
    private fun <T : View> view(id: Int): T = controller.get().findViewById(id)

    private fun text(id: Int) = view<TextView>(id).text.toString()

    /**
     * Reads a TextView inside the snippet view, not the whole activity.
     */
    private fun snippet(id: Int) = view<View>(R.id.snippet_view).findViewById<TextView>(id).text.toString()

    /**
     * By default each start gets a new cover display. Passing 0 launches on the main display
     * instead.
     */
    private fun start(display: Int = CoverPhone.addCoverDisplay()) {
        // Lets an activity on display 0 read its display (Robolectric's main display).
        System.setProperty("robolectric.createActivityContexts", (display == 0).toString())
        controller = CoverPhone.launch(Intent(application, CliMusicActivity::class.java), display)
        CoverPhone.settle()
    }

    private fun grid() = view<RecyclerView>(R.id.recycler_view)

    /**
     * The stand layout is recognised by the snippet container being the root view's first child.
     */
    private fun isStandLayout() =
        view<ViewGroup>(R.id.root_view).indexOfChild(view(R.id.snippet_container)) == 0

    @Test
    fun showsRecommendationsAndThePlayingItemAndHandsItOver() {
        val musicApp = MusicApp.install(application)
        start()
        assertEquals("Your daily mix", text(R.id.header_title))
        assertEquals(View.GONE, view<View>(R.id.shimmer).visibility)
        assertEquals(5, grid().adapter!!.itemCount)
        assertEquals("Morning Drive", snippet(R.id.media_title))

        // Position 1 is the second tile, so tapping it plays City Lights.
        grid().findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.media_item).performClick()
        CoverPhone.settle()
        assertEquals("City Lights", snippet(R.id.media_title))
        assertEquals("Nova Lane", snippet(R.id.media_subtitle))
        Report.frame(view(R.id.root_view))
        // The sound bar animates only while something plays.
        assertTrue(view<SoundBarView>(R.id.sound_bar).animatedDrawable.isRunning)
        // Kept for comparison after the pause, when the same art is loaded again.
        val artColor = BackgroundTransition.currentColor
        assertNotEquals(application.getColor(R.color.black), artColor)
        // Art that can't be had, such as a tile that was never cached, gives black.
        val uncached = MediaProviderUris.CONTENT_CACHE_URI.buildUpon().appendPath("recommendation_9").build()
        // runBlocking on the Default dispatcher waits for the palette load off the test thread.
        val uncachedColor = runBlocking(Dispatchers.Default) { ArtworkPaletteLoader(application, uncached).load() }
        assertEquals(application.getColor(R.color.black), uncachedColor)

        // A separate controller on the app's session pauses playback from outside the activity,
        // and the snippet then turns invisible.
        MediaControllerCompat(application, musicApp.sessionToken!!).transportControls.pause()
        CoverPhone.settle()
        assertEquals(View.INVISIBLE, view<View>(R.id.snippet_view).visibility)
        // The same art again, now from the image loader's cache, gives the same colour.
        assertEquals(artColor, BackgroundTransition.currentColor)

        view<View>(R.id.spotify_button).performClick()
        // The job's media_id is the id of the item playing at the time of the tap, standin2.
        val job = controller.get().getSystemService(JobScheduler::class.java).getPendingJob(3002)
        assertEquals("spotify:track:standin2", job.extras.getString("media_id"))
        assertEquals(
            ".ui.activities.FlipOpenContinueActivity",
            shadowOf(application).nextStartedActivity.component!!.shortClassName
        )

        // Pausing the activity releases its hold on the repository, so the remote state clears.
        // Resuming connects again.
        controller.pause()
        assertNull(MediaBrowserRepository.getInstance(application).remoteConnectionState.value)
        controller.resume()
        assertNotNull(MediaBrowserRepository.getInstance(application).remoteConnectionState.value)
        // Tapping the header title finishes the activity.
        view<View>(R.id.header_title).performClick()
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun theDeviceStateChoosesTheLayout() {
        // With no music app and no server, the header shows the greeting and the shimmer stays
        // visible.
        start()
        // Nothing to show yet: no music app, no web API.
        assertEquals(application.getString(R.string.hello_moto), text(R.id.header_title))
        assertEquals(View.VISIBLE, view<View>(R.id.shimmer).visibility)
        assertFalse(isStandLayout())
        // Standing the device moves the snippet to the front of the root view.
        CoverPhone.setDeviceState(application, CoverPhone.STATE_STOOD)
        CoverPhone.settle()
        assertTrue(isStandLayout())
        // While the activity is stopped, a change of device state leaves the stand layout in
        // place. Only starting again applies the new state.
        controller.pause().stop()
        CoverPhone.setDeviceState(application, 0)
        CoverPhone.settle()
        assertTrue(isStandLayout())
        controller.start().resume()
        CoverPhone.settle()
        assertFalse(isStandLayout())
    }

    @Test
    fun webRecommendationsAreNotClickable() {
        // Serves the web API from stub files, with no music app installed, so recommendations come
        // from the web fallback.
        val server = ExperiencesServer.start(ExperiencesServer.PORT, Path.of("stubs/data/web"))
        try {
            start()
            assertEquals("Start listening", text(R.id.header_title))
            val item = grid().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.media_item)
            // Web tiles are disabled and carry no click listener.
            assertFalse(item.isEnabled)
            assertFalse(item.hasOnClickListeners())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun onTheMainDisplayItFinishes() {
        // Display 0 is the main display, where the activity finishes as soon as it is launched.
        start(display = 0)
        assertTrue(controller.get().isFinishing)
    }
}
