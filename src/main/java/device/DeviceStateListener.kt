/*
 * Turns device state broadcasts into a yes-or-no. On each broadcast it reads the device state from
 * CLIManager, compares it with the activity's stood state, and passes the result to every
 * registered callback. The companion holds one optional shared instance.
 */
package device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.motorola.partner.music.CliMusicActivity
import motorola.core_services.cli.CLIManager

/**
 * Tells its callbacks, on each device state broadcast, whether the device now stands.
 */
class DeviceStateListener {
    val callbacks = mutableListOf<(Boolean) -> Unit>()

    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val isDeviceStood =
                CLIManager.getInstance(context.applicationContext).deviceState == CliMusicActivity.DEVICE_STATE_STOOD
            // Calls a copy of the list, so a callback can add or remove callbacks without
            // disturbing this loop.
            callbacks.toList().forEach { it(isDeviceStood) }
        }
    }

    companion object {
        var instance: DeviceStateListener? = null
    }
}
