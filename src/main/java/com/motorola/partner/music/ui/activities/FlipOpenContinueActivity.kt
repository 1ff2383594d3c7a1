/*
 * Hands the app off from a secondary display to the default one. When this activity opens anywhere
 * but the default display, it launches FlipOpenSidecarActivity on the default display and shows
 * its own layout. On the default display it closes at once. FlipOpenLauncher is the entry point
 * that starts it.
 */
package com.motorola.partner.music.ui.activities

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Display
import com.motorola.partner.music.R

class FlipOpenContinueActivity : Activity() {
  override fun onCreate(
    savedInstanceState: Bundle?
  ) {
    super.onCreate(savedInstanceState)
    // A null display gives a null id, which does not match the default id, so that case takes the
    // launch path.
    if (display?.displayId == DEFAULT_DISPLAY_ID) {
      finish()
    } else {
      startActivity(Intent(this, FlipOpenSidecarActivity::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        putExtra("display_id", DEFAULT_DISPLAY_ID)
      }, ActivityOptions.makeBasic().apply {
        setLaunchDisplayId(DEFAULT_DISPLAY_ID)
      }.toBundle())

      setContentView(R.layout.activity_flip_open_continue)
    }
  }

  companion object {
    private const val DEFAULT_DISPLAY_ID = Display.DEFAULT_DISPLAY
  }

  object FlipOpenLauncher {
    @JvmStatic
    fun launch(
      context: Context
    ) {
      // NEW_TASK is set so the given context need not be an activity.
      context.startActivity(Intent(context, FlipOpenContinueActivity::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      })
    }
  }
}
