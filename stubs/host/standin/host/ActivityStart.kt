// The full-screen activity's start: CliMusicActivity starts on the cover screen (display 1) with
// CliMusicApplication, and a user goes through its jobs, each step printing what the screen shows
// and what it started. -Dspotify=absent runs it without the Spotify app stand-in (start the web
// API stand-in server first).
// mvn -q test -Dtest=ActivityStart [-Dspotify=absent]
package standin.host

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.artwork.BackgroundTransition
import app.recommendation.RecommendationAdapter
import com.motorola.partner.music.CliMusicActivity
import com.motorola.partner.music.R
import com.motorola.partner.music.ui.widgets.SoundBarView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity.IntentForResult
import standin.device.CoverPhone
import standin.spotify.MusicApp

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ActivityStart {
    private val application = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<CliMusicActivity>
    private val screen: View get() = controller.get().window.decorView

    @Test
    fun run() {
        val absent = System.getProperty("spotify") == "absent"
        val display = CoverPhone.addCoverDisplay()
        if (!absent) MusicApp.install(application)
        println("Spotify app stand-in: " + if (absent) "absent (web API at localhost:8089)" else "installed")
        controller = CoverPhone.launch(Intent(application, CliMusicActivity::class.java), display)
        CoverPhone.settle()
        show("started on the cover screen (display $display)")
        clickItem(1)
        click(R.id.spotify_button, "app button")
        Report.openPhone(application, started, controller.get())
        CoverPhone.setDeviceState(application, CoverPhone.STATE_STOOD)
        CoverPhone.settle()
        show("device stood (state broadcast)")
        controller.pause().stop()
        CoverPhone.setDeviceState(application, 0)
        controller.start().resume()
        CoverPhone.settle()
        show("device laid flat while stopped, started again")
        Report.save(screen, "activity")
        click(R.id.header_title, "header")
        println("  activity finishing: ${controller.get().isFinishing}")
    }

    private var started = emptyList<IntentForResult>()

    private fun click(id: Int, what: String) {
        screen.findViewById<View>(id).performClick()
        CoverPhone.settle()
        show("clicked $what")
    }

    private fun clickItem(position: Int) {
        val grid = screen.findViewById<RecyclerView>(R.id.recycler_view)
        grid.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<View>(R.id.media_item)?.performClick()
        CoverPhone.settle()
        show("clicked recommendation ${position + 1}")
    }

    private fun show(step: String) {
        println("== $step")
        Report.frame(screen)
        val root = screen.findViewById<ViewGroup>(R.id.root_view)
        val stand = root.indexOfChild(screen.findViewById(R.id.snippet_container)) == 0
        println("  layout: ${if (stand) "stand" else "default"}, background: #${Integer.toHexString(BackgroundTransition.currentColor)}")
        println("  header: \"${Report.text(screen.findViewById<TextView>(R.id.header_title))}\"")
        if (screen.findViewById<View>(R.id.shimmer).visibility == View.VISIBLE) {
            println("  recommendations: loading (shimmer)")
        } else {
            val grid = screen.findViewById<RecyclerView>(R.id.recycler_view)
            val items = (grid.adapter as RecommendationAdapter).section?.items.orEmpty()
                .take(grid.adapter!!.itemCount).map { it.title + if (it.isPlayable) "" else " (no click)" }
            println("  recommendations (${Report.shownImages(grid)} with art): $items")
        }
        val snippet = screen.findViewById<View>(R.id.snippet_view)
        val running = snippet.findViewById<SoundBarView>(R.id.sound_bar).animatedDrawable.isRunning
        println(
            "  snippet" + (if (snippet.visibility == View.VISIBLE) "" else " (hidden)") +
                ": \"${Report.text(snippet.findViewById(R.id.media_title))}\" / " +
                "\"${Report.text(snippet.findViewById(R.id.media_subtitle))}\", sound bar running: $running"
        )
        started = Report.printSystem(application, controller.get())
    }
}
