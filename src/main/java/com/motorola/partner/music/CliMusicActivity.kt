/*
 * Hosts the music recommendation screen and keeps it in step with the device's stood state.
 * onCreate records whether CLIManager reports the stood state, attaches to the shared
 * DeviceStateListener and shows the fragment. Between onStart and onStop a callback is registered
 * on that listener, and each state change swaps in a fresh RecommendationFragment. On start the
 * state is checked again so a change missed while stopped still refreshes the screen.
 */
package com.motorola.partner.music

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Display
import androidx.core.view.WindowCompat
import androidx.fragment.app.commit
import base.BaseActivity
import device.DeviceStateListener
import motorola.core_services.cli.CLIManager
import app.device.RecommendationFragment

class CliMusicActivity : BaseActivity() {
    /**
     * Last stood state this activity acted on; it is compared in onStart to tell whether the state
     * changed while the activity was stopped.
     */
    private var wasDeviceStood = false

    @SuppressLint("WrongConstant")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestedOrientation = 16

        WindowCompat.setDecorFitsSystemWindows(window, false)
        val manager = CLIManager.getInstance(applicationContext)
        // Stood means deviceState equals DEVICE_STATE_STOOD; any other reported value counts as
        // not stood.
        val isDeviceStood = manager.deviceState == DEVICE_STATE_STOOD
        wasDeviceStood = isDeviceStood
        // Creates the shared listener only if the application has not already done so, so both use
        // one instance.
        if (DeviceStateListener.instance == null) {
            DeviceStateListener.instance = DeviceStateListener()
        }
        // Must be assigned here because onStart and onStop use this lateinit field and would throw
        // if it were still unset.
        deviceStateListener = DeviceStateListener.instance!!
        setContentView(R.layout.activity_main)
        showFragment()
    }

    override fun onStart() {
        super.onStart()
        // When the activity is on the default display, its task is finished and removed.
        if (display?.displayId == Display.DEFAULT_DISPLAY) {
            finishAndRemoveTask()
        }

        val isDeviceStood =
            CLIManager.getInstance(applicationContext).deviceState == DEVICE_STATE_STOOD
        // Refreshes only on a real change: if it was stood at onCreate and is still stood now, no
        // new fragment is committed.
        if (wasDeviceStood != isDeviceStood) {
            wasDeviceStood = isDeviceStood
            showFragment()
        }
        // The callback is added on start and removed on stop, so updates arrive only while the
        // activity is visible. Without the removal the listener would keep a reference to a
        // stopped activity.
        deviceStateListener.callbacks.add(deviceStateCallback)
    }

    override fun onStop() {
        super.onStop()
        deviceStateListener.callbacks.remove(deviceStateCallback)
    }

    private lateinit var deviceStateListener: DeviceStateListener
    private val deviceStateCallback: (Boolean) -> Unit = {
        wasDeviceStood = it
        showFragment()
    }

    /**
     * Each call commits a replace of the container with a new RecommendationFragment instance with
     * no arguments.
     */
    fun showFragment() {
        supportFragmentManager.commit {
            replace(R.id.container, RecommendationFragment::class.java, null)
        }
    }

    companion object {
        const val DEVICE_STATE_STOOD = 3
    }
}
