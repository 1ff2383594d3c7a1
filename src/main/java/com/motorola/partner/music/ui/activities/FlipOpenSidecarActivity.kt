/*
 * Stays open on the display it is launched on until a local broadcast with
 * ACTION_LAUNCHER_COMPLETE arrives, then finishes and removes its task. The receiver is registered
 * in onCreate and unregistered in onDestroy, so it only acts while the activity exists.
 */
package com.motorola.partner.music.ui.activities

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class FlipOpenSidecarActivity : Activity() {
  private lateinit var spotifyLauncherReceiver: CloseSidecarReceiver

  override fun onCreate(
    savedInstanceState: Bundle?
  ) {
    super.onCreate(savedInstanceState)

    spotifyLauncherReceiver = CloseSidecarReceiver(this)

    LocalBroadcastManager.getInstance(this).registerReceiver(
      spotifyLauncherReceiver, IntentFilter("com.motorola.partner.music.ACTION_LAUNCHER_COMPLETE")
    )
  }

  override fun onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(spotifyLauncherReceiver)

    super.onDestroy()
  }

  class CloseSidecarReceiver(
    val activity: Activity
  ) : BroadcastReceiver() {
    override fun onReceive(
      context: Context?,
      intent: Intent?
    ) {
      // Removes the whole task, not only this activity.
      activity.finishAndRemoveTask()
    }
  }
}
