package device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import motorola.core_services.cli.CLIManager

/**
 * Tells its callbacks, on each device state broadcast, whether the device now stands (CLIManager
 * state 3).
 */
class DeviceStateListener {
    val callbacks = mutableListOf<(Boolean) -> Unit>()

    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val isDeviceStood =
                CLIManager.getInstance(context.applicationContext).deviceState == 3
            callbacks.toList().forEach { it(isDeviceStood) }
        }
    }

    companion object {
        var instance: DeviceStateListener? = null
    }
}
