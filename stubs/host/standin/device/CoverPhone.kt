// Stand-in for the phone's own parts, which only the device has: its cover screen as a second
// display, the device state (setting "cli_device_state" and its broadcast), the lid, and the
// JobScheduler running the jobs that wait for the lid (Robolectric keeps jobs but runs none).
package standin.device

import android.app.Activity
import android.app.ActivityOptions
import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDisplayManager

object CoverPhone {
    const val STATE_STOOD = 3

    /**
     * Lets the main looper run, one display frame at a time, while background loads (art, web
     * API) finish.
     */
    fun settle() {
        ShadowChoreographer.setPaused(true)
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay())
            Thread.sleep(25)
        }
    }

    /** Adds the cover screen as a second display and returns its id. */
    fun addCoverDisplay(): Int = ShadowDisplayManager.addDisplay("w400dp-h300dp")

    fun setDeviceState(context: Context, state: Int) {
        Settings.Global.putInt(context.contentResolver, "cli_device_state", state)
        context.sendBroadcast(Intent("com.motorola.hardware.action.ACTION_DEVICE_STATE_CHANGE"))
    }

    /** Starts the activity of a started [intent] on [displayId], as the system does. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> launch(intent: Intent, displayId: Int): ActivityController<T> {
        val type = Class.forName(intent.component!!.className) as Class<T>
        val options = ActivityOptions.makeBasic().setLaunchDisplayId(displayId).toBundle()
        return Robolectric.buildActivity(type, intent, options).setup()
    }

    /** Opens the lid and runs each pending job that waits for lid_state; returns their ids. */
    @Suppress("UNCHECKED_CAST")
    fun openLid(context: Context): List<Int> {
        val lidUri = Settings.Global.getUriFor("lid_state")
        Settings.Global.putInt(context.contentResolver, "lid_state", 1)
        val scheduler = context.getSystemService(JobScheduler::class.java)
        // Runs the matching jobs by hand and cancels them. The real JobScheduler runs a
        // content-trigger job itself when its URI changes.
        return scheduler.allPendingJobs
            .filter { job -> job.triggerContentUris.orEmpty().any { it.uri == lidUri } }
            .map { job ->
                scheduler.cancel(job.id)
                val type = Class.forName(job.service.className) as Class<out Service>
                val service = Robolectric.buildService(type).create().get() as JobService
                service.onStartJob(
                    JobParameters(
                        Binder(), null, job.id, job.extras, Bundle(), null, 0, false, false,
                        false, arrayOf(lidUri), arrayOf(lidUri.authority!!), null
                    )
                )
                job.id
            }
    }
}
