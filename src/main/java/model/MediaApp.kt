/*
 * Wraps a media browser service's ServiceInfo with a PackageManager. componentName is rebuilt from
 * the package and class name each time it is read.
 */
package model

import android.content.ComponentName
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo

/** A music app's media browser service. */
class MediaApp(val serviceInfo: ServiceInfo, val packageManager: PackageManager) {
    val componentName: ComponentName
        get() = ComponentName(serviceInfo.packageName, serviceInfo.name)
}
