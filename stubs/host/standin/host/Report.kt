// Prints, for the starts, what a screen shows and what the app asked the system to start, and
// saves a screen as a PNG under target/.
package standin.host

import android.app.Activity
import android.app.ActivityOptions
import android.app.Application
import android.app.job.JobScheduler
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import standin.device.CoverPhone
import java.io.File

object Report {
    private const val CONTINUE = "com.motorola.partner.music.ui.activities.FlipOpenContinueActivity"

    /** The activities started since the last call. */
    fun started(application: Application): List<IntentForResult> =
        generateSequence { shadowOf(application).nextStartedActivityForResult }.toList()

    /** A started activity: class or action, data, package, display. */
    fun describe(started: IntentForResult): String {
        val intent = started.intent
        val display = started.options?.let { ActivityOptions.fromBundle(it).launchDisplayId }
        return listOfNotNull(
            intent.component?.shortClassName ?: intent.action,
            intent.data?.let { "data=$it" },
            intent.`package`?.let { "package=$it" },
            display?.takeIf { it >= 0 }?.let { "display=$it" },
        ).joinToString(" ")
    }

    fun jobs(context: Context): List<String> =
        context.getSystemService(JobScheduler::class.java).allPendingJobs.map { job ->
            "job ${job.id}" + (job.extras.getString("media_id")?.let { " media_id=$it" } ?: "") +
                job.triggerContentUris.orEmpty().joinToString("") { " on ${it.uri}" }
        }

    /**
     * Prints the activities started and the jobs that [scheduler] (a context of the app; each
     * context has its own JobScheduler under Robolectric) holds, and returns those activities.
     */
    fun printSystem(application: Application, scheduler: Context = application): List<IntentForResult> =
        started(application).onEach { println("  started: ${describe(it)}") }.also {
            jobs(scheduler).forEach { println("  scheduled: $it") }
        }

    /**
     * The user opens the phone after a hand-off: the continue screen that [started] holds shows on
     * the cover screen and starts the sidecar on the main display, then the lid opens and the
     * scheduled job runs.
     */
    fun openPhone(application: Application, started: List<IntentForResult>, scheduler: Context = application) {
        val continueIntent = started.first { it.intent.component?.className == CONTINUE }.intent
        val continueScreen = CoverPhone.launch<Activity>(continueIntent, CoverPhone.addCoverDisplay()).get()
        val content = continueScreen.findViewById<ViewGroup>(android.R.id.content)
        println("== cover screen shows \"${text(content.getChildAt(0))}\"")
        val sidecar = CoverPhone.launch<Activity>(printSystem(application).single().intent, 0).get()
        println("== lid opened: ran jobs ${CoverPhone.openLid(scheduler)}")
        CoverPhone.settle()
        printSystem(application)
        println("  sidecar finished: ${sidecar.isFinishing}")
    }

    fun text(view: View?) = (view as? TextView)?.text?.toString().orEmpty()

    /** The name of an ImageView's drawable resource, and whether the button is enabled. */
    fun button(view: ImageView): String {
        val id = shadowOf(view.drawable).createdFromResId
        val name = if (id > 0) view.resources.getResourceEntryName(id) else "none"
        return name + if (view is ImageButton && !view.isEnabled) " (disabled)" else ""
    }

    fun shownImages(group: ViewGroup): Int =
        (0 until group.childCount).map { group.getChildAt(it) }.count { view ->
            (view as? ImageView ?: (view as? ViewGroup)?.let { findImage(it) })?.drawable != null
        }

    private fun findImage(group: ViewGroup): ImageView? =
        (0 until group.childCount).map { group.getChildAt(it) }.firstNotNullOfOrNull {
            it as? ImageView ?: (it as? ViewGroup)?.let(::findImage)
        }

    /** Draws [view]'s window as the display would; drawing starts pending animations. */
    fun frame(view: View): Bitmap {
        val root = view.rootView
        val bitmap = Bitmap.createBitmap(
            root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888
        )
        root.draw(Canvas(bitmap))
        return bitmap
    }

    fun save(view: View, name: String) {
        val file = File("target/$name.png")
        file.outputStream().use { frame(view).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  saved ${file.path}")
    }
}
