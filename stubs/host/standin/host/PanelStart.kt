// The panel's start: the host stand-in shows the plug-in and a user goes through its jobs, each
// step printing what the panel shows and what it started. -Dspotify=absent runs it without the
// Spotify app stand-in (start the web API stand-in server first).
// mvn -q test -Dtest=PanelStart [-Dspotify=absent]
package standin.host

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.recommendation.PanelAdapter
import com.motorola.partner.music.R
import com.motorola.partner.music.ui.widgets.SoundBarView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity.IntentForResult
import standin.device.CoverPhone
import standin.spotify.MusicApp

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PanelStart {
    private val application = RuntimeEnvironment.getApplication()
    private lateinit var host: PluginHost
    private var started = emptyList<IntentForResult>()

    @Test
    fun run() {
        val absent = System.getProperty("spotify") == "absent"
        val musicApp = if (absent) null else MusicApp.install(application)
        println("Spotify app stand-in: " + if (absent) "absent (web API at localhost:8089)" else "installed")
        host = PluginHost(application)
        show("panel shown (CONNECT)")
        if (musicApp != null) {
            click(R.id.playback_button_middle, "middle button")
            click(R.id.playback_button_end, "end button")
            click(R.id.playback_button_start, "start button")
            clickItem(4)
            click(R.id.playback_button_end, "end button")
            click(R.id.playback_button_middle, "middle button")
            click(R.id.spotify_button, "app button (LAUNCH_NOW_PLAYING)")
            openPhone()
            musicApp.failPlayback()
            host.plugin.onPluginHidden()
            host.plugin.onPluginShown()
            CoverPhone.settle()
            show("subscription lapsed, panel hidden and shown again")
        }
        click(R.id.playback_subscription_button, "subscription button (LAUNCH_SUBSCRIPTION)")
        openPhone()
        clickItem(0)
        Report.save(host.panel, "panel")
        click(R.id.playback_titles, "player")
        host.plugin.onPluginHidden()
        CoverPhone.settle()
        show("panel hidden (DISCONNECT)")
        println("  service in the foreground: ${!shadowOf(host.service).isForegroundStopped}")
    }

    private fun click(id: Int, what: String) {
        host.panel.findViewById<View>(id).performClick()
        CoverPhone.settle()
        show("clicked $what")
    }

    private fun clickItem(position: Int) {
        val list = host.panel.findViewById<RecyclerView>(R.id.recommendation)
        list.scrollToPosition(position)
        CoverPhone.settle()
        list.findViewHolderForAdapterPosition(position)?.itemView?.performClick()
        CoverPhone.settle()
        show("clicked recommendation ${position + 1}")
    }

    private fun openPhone() = Report.openPhone(application, started)

    private fun show(step: String) {
        println("== $step")
        val panel = host.panel
        Report.frame(panel)
        val player = panel.findViewById<View>(R.id.player)
        if (player == null) {
            println("  error view: ${Report.text(panel.findViewById<ViewGroup>(R.id.panel_container).getChildAt(0))}")
        } else {
            val list = panel.findViewById<RecyclerView>(R.id.recommendation)
            val adapter = list.adapter as PanelAdapter
            if (panel.findViewById<View>(R.id.shimmer).visibility == View.VISIBLE) {
                println("  recommendations: loading (shimmer)")
            } else {
                val titles = adapter.items.take(adapter.itemCount).map { it.title + if (it.isPlayable) "" else " (not playable)" }
                println("  recommendations (${Report.shownImages(list)} with art): $titles")
            }
            val title = Report.text(panel.findViewById(R.id.title))
            val subtitle = Report.text(panel.findViewById(R.id.subtitle))
            val running = panel.findViewById<SoundBarView>(R.id.ic_now_playing).animatedDrawable.isRunning
            val art = panel.findViewById<ImageView>(R.id.playback_preview).drawable != null
            println("  player: \"$title\" / \"$subtitle\", art: $art, sound bar running: $running")
            if (panel.findViewById<View>(R.id.playback_subscription).visibility == View.VISIBLE) {
                println("  player shows the subscription view")
            } else {
                val buttons = listOf(R.id.playback_button_start, R.id.playback_button_middle, R.id.playback_button_end)
                    .map { Report.button(panel.findViewById(it)) }
                println("  buttons: $buttons")
            }
        }
        started = Report.printSystem(application)
    }
}
