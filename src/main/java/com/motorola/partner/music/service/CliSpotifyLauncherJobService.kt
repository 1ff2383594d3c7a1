/*
 * Launches an external music app, a specific item in it, or its store listing from a scheduled job
 * rather than directly. Scheduler.schedule registers a job whose id selects the action and whose
 * extras may carry a media id, and the job is triggered by a change to the lid_state global
 * setting. When the job runs, onStartJob first sends a local completion broadcast. It then starts
 * at most one activity on the default display and always reports the work as finished
 * synchronously.
 */
package com.motorola.partner.music.service

import android.app.ActivityOptions
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PersistableBundle
import android.util.Log
import android.view.Display
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.motorola.android.provider.MotorolaSettings

class CliSpotifyLauncherJobService : JobService() {
    companion object {
        const val TAG = "CliSpotifyLauncherJob"
        const val UTILS_TAG = "CliSpotifyUtils"
        const val ADJUST_DEEPLINK_SPOTIFY =
            "adjust_campaign=com.motorola.partner.music&adjust_tracker=YOUR_TRACKER_TOKEN&utm_source=adjust_preinstall"

        /**
         * A single Intent object is reused for every broadcast.
         */
        val launcherCompleteIntent = Intent("com.motorola.partner.music.ACTION_LAUNCHER_COMPLETE")
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        if (params == null)
            return false

        Log.d(TAG, "onStartJob jobId: ${params.jobId}")

        // Sent for every non-null job before the id is checked, so listeners receive it even for
        // unknown ids or failed launches.
        LocalBroadcastManager.getInstance(this).sendBroadcast(launcherCompleteIntent)

        // Each branch returns false because the activity start finishes inside this call, and an
        // unrecognised id falls through to the same result.
        when (params.jobId) {
            3001 -> {
                try {
                    Log.d(UTILS_TAG, "launch in-app subscription")
                    val intent = Intent(Intent.ACTION_MAIN).apply {
                        setPackage("com.spotify.music")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // The display is pinned twice: as an extra for the receiving app, and
                        // through ActivityOptions for the system.
                        putExtra("display_id", Display.DEFAULT_DISPLAY)
                    }

                    val options = ActivityOptions.makeBasic().apply {
                        launchDisplayId = Display.DEFAULT_DISPLAY
                    }

                    startActivity(intent, options.toBundle())
                } catch (e: Exception) {
                    Log.e(UTILS_TAG, e.message.toString())
                }

                return false
            }

            3002 -> {
                val extras = params.extras

                val mediaId = extras.getString("media_id")

                // A job without a media_id extra launches nothing and logs nothing.
                if (mediaId != null) {
                    // find keeps the text from the first occurrence of the pattern's prefix to the
                    // end of the line, so a leading path such as "library/" is dropped. An id
                    // without the prefix yields null and is only logged.
                    val contentIdPattern = """spotify:.*""".toRegex()
                    val matchResult = contentIdPattern.find(mediaId)
                    val id = matchResult?.value

                    if (id != null) {
                        try {
                            Log.e(UTILS_TAG, "launch now playing: $id")

                            // Define an intent to launch the Spotify app to play a specific URI
                            val intent = Intent(Intent.ACTION_VIEW).apply {
                                data = Uri.parse(id)
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://com.motorola.partner.music"))
                                putExtra("display_id", Display.DEFAULT_DISPLAY)
                            }

                            val options = ActivityOptions.makeBasic().apply {
                                launchDisplayId = Display.DEFAULT_DISPLAY
                            }

                            startActivity(intent, options.toBundle())
                        } catch (e: Exception) {
                            // Handle the error (Spotify not installed, invalid URI, etc.)
                            Log.e(UTILS_TAG, e.message.toString())
                        }
                    } else {
                        Log.e(UTILS_TAG, "invalid id: $mediaId")
                    }
                }

                return false
            }

            3003 -> {
                try {
                    Log.d(UTILS_TAG, "launch app play store")
                    val uri = Uri.parse("market://details").buildUpon()
                        .appendQueryParameter("id", "com.spotify.music")
                        .appendQueryParameter("referrer", ADJUST_DEEPLINK_SPOTIFY)
                        .build()
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                    // Only ActivityNotFoundException, raised when no app handles the market
                    // scheme, switches to the web URL. Other exceptions propagate out of
                    // onStartJob.
                    startActivity(intent)
                } catch (notFound: ActivityNotFoundException) {
                    Log.d(UTILS_TAG, "launch web play store")
                    val uri = Uri.parse("https://play.google.com/store/apps/details").buildUpon()
                        .appendQueryParameter("id", "com.spotify.music")
                        .appendQueryParameter("referrer", ADJUST_DEEPLINK_SPOTIFY)
                        .build()
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                    startActivity(intent)
                }

                return false
            }
        }

        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        Log.d(TAG, "onStopJob")
        // Returning false tells the scheduler not to reschedule an interrupted job.
        return false
    }

    object Scheduler {
        fun schedule(
            context: Context,
            id: Int,
            extras: PersistableBundle? = null
        ) {
            Log.d(TAG, "schedule jobId: $id")

            val componentName = ComponentName(context, CliSpotifyLauncherJobService::class.java)

            val lidUri = MotorolaSettings.Global.getUriFor("lid_state")

            // Because of the content trigger, the job waits for a change under the lid_state URI
            // or its descendants. It then runs 1 ms after the last change, or at most 100 ms after
            // the first one, so a burst of updates produces a single run.
            val builder = JobInfo.Builder(id, componentName)
                .setMinimumLatency(0)
                .setTriggerContentUpdateDelay(1)
                .setTriggerContentMaxDelay(100)
                .addTriggerContentUri(JobInfo.TriggerContentUri(
                    lidUri, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS)
                )

            if (extras != null)
                builder.setExtras(extras)

            val scheduler = context.getSystemService(JobScheduler::class.java)
            // Scheduling an id that is already pending replaces that job, so a later call with new
            // extras overrides an earlier one.
            scheduler.schedule(builder.build())
        }
    }
}
