/*
 * Ensures one shared DeviceStateListener exists at process start and registers its receiver for
 * the device state change broadcast. The activity later reuses this same instance, so its
 * callbacks are fed by this application-wide registration.
 */
package com.motorola.partner.music

import android.app.Application
import android.content.IntentFilter
import device.DeviceStateListener

class CliMusicApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        if (DeviceStateListener.instance == null) {
            DeviceStateListener.instance = DeviceStateListener()
        }

        val deviceStateListener = DeviceStateListener.instance!!
        val filter = IntentFilter("com.motorola.hardware.action.ACTION_DEVICE_STATE_CHANGE")
        registerReceiver(deviceStateListener.receiver, filter)
    }
}
