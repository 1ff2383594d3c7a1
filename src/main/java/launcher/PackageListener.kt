/*
 * Gives LauncherApps.Callback an empty body for all five of its package events. A subclass
 * overrides only the events it needs, and every other event is dropped without effect.
 */
package launcher

import android.content.pm.LauncherApps
import android.os.UserHandle

/** A LauncherApps callback that ignores every event until a subclass overrides it. */
open class PackageListener : LauncherApps.Callback() {
    override fun onPackageRemoved(packageName: String?, user: UserHandle?) {}

    override fun onPackageAdded(packageName: String?, user: UserHandle?) {}

    override fun onPackageChanged(packageName: String?, user: UserHandle?) {}

    override fun onPackagesAvailable(packageNames: Array<out String>?, user: UserHandle?, replacing: Boolean) {}

    override fun onPackagesUnavailable(packageNames: Array<out String>?, user: UserHandle?, replacing: Boolean) {}
}
