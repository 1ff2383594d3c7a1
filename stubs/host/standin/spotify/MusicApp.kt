// The device's part for the Spotify app stand-in: installs MusicAppService as that app's media
// browser service in Robolectric's package manager, with its art provider, and lets bindService
// reach it; uninstalling ends it and removes it, telling LauncherApps, as the device does.
package standin.spotify

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.LauncherApps
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object MusicApp {
    private const val BROWSER_ACTION = "android.media.browse.MediaBrowserService"
    private val component = ComponentName(MusicAppService.PACKAGE, MusicAppService::class.java.name)

    /**
     * The running service. The system keeps a bound service alive, but the binder that
     * bindService hands out holds its service only weakly, so this reference does.
     */
    private var running: MusicAppService? = null

    fun install(application: Application): MusicAppService {
        val packageManager = shadowOf(application.packageManager)
        packageManager.addServiceIfNotPresent(component)
        packageManager.addIntentFilterForService(component, IntentFilter(BROWSER_ACTION))
        Robolectric.setupContentProvider(ArtProvider::class.java, ArtProvider.AUTHORITY)
        val service = Robolectric.buildService(MusicAppService::class.java).create().get()
        shadowOf(application).setComponentNameAndServiceForBindService(
            component, service.onBind(Intent(BROWSER_ACTION))
        )
        shadowOf(application.getSystemService(LauncherApps::class.java))
            .notifyPackageAdded(MusicAppService.PACKAGE)
        running = service
        return service
    }

    /** The app's process ends (its bound connections drop), then its package is removed. */
    fun uninstall(application: Application) {
        running = null
        shadowOf(application).boundServiceConnections.forEach { it.onServiceDisconnected(component) }
        shadowOf(application.packageManager).removeService(component)
        shadowOf(application.getSystemService(LauncherApps::class.java))
            .notifyPackageRemoved(MusicAppService.PACKAGE)
    }
}
