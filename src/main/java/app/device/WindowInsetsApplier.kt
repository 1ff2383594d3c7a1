/*
 * Fits a view to the system-bar insets in one of two ways, chosen by the device state CLIManager
 * reports, then consumes the insets.
 */
package app.device

import android.view.View
import android.view.ViewGroup

import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

import com.motorola.partner.music.CliMusicActivity
import motorola.core_services.cli.CLIManager

class WindowInsetsApplier(val fragment: RecommendationFragment) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        val isDeviceStood = CLIManager.getInstance(fragment.requireContext().applicationContext)
            .getDeviceState() == CliMusicActivity.DEVICE_STATE_STOOD

        // When stood, the top bar height sets the view's minimum height; otherwise the bottom bar
        // height sets its bottom margin.
        if (isDeviceStood) {
            view.minimumHeight = systemBarsInsets.top
        } else {
            val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.bottomMargin = systemBarsInsets.bottom
            // Reassigning the params makes the view lay itself out again with the new margin.
            view.layoutParams = layoutParams
        }

        // CONSUMED keeps these insets from reaching the view's children.
        return WindowInsetsCompat.CONSUMED
    }
}
