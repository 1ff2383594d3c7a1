package v3

import android.content.Context
import android.os.PersistableBundle
import com.motorola.partner.music.service.CliSpotifyLauncherJobService
import com.motorola.partner.music.ui.activities.FlipOpenContinueActivity

/**
 * Opens a media item in the music app on the main display: asks the user to open the phone and
 * schedules job 3002, which opens the item's id once the lid opens.
 */
object LinkOpener {
    fun open(context: Context, mediaId: String?) {
        // The prompt starts first, then the job is scheduled. A null mediaId still schedules the
        // job, with a null media_id extra.
        FlipOpenContinueActivity.FlipOpenLauncher.launch(context)
        CliSpotifyLauncherJobService.Scheduler.schedule(
            context, 3002, PersistableBundle().apply { putString("media_id", mediaId) }
        )
    }
}
