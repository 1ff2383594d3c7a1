/*
 * Cross-fades a view's background to a new colour and lays a vertical gradient over it. The
 * current colour and the gradient's end colour live in the companion object, so every instance
 * shares them. Creating an instance resets the current colour to black.
 */
package app.artwork

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.TransitionDrawable
import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.motorola.partner.music.R

class BackgroundTransition(view: View) : ColoredView(view) {

    init {
        transparentEndColor =
            ResourcesCompat.getColor(
                view.resources,
                R.color.default_container_background_transparent_end,
                null,
            )
        currentColor = defaultColor
    }

    fun setColorAnimated(colorInt: Int) {
        // A repeat of the colour already shown returns at once, so the fade does not restart.
        if (colorInt == currentColor) return

        val colorFrom = currentColor
        currentColor = colorInt

        val colors = arrayOf<Drawable>(ColorDrawable(colorFrom), ColorDrawable(colorInt))
        val transition = TransitionDrawable(colors)

        val transColor = Color.valueOf(currentColor)
        // Same RGB as the new colour at alpha 0, so the gradient is see-through at the top and
        // shades to transparentEndColor at the bottom.
        val transColorInt =
            Color.valueOf(transColor.red(), transColor.green(), transColor.blue(), 0f).toArgb()
        val endColor = intArrayOf(transColorInt, transparentEndColor)
        val gradient = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, endColor)

        val layerDrawable = LayerDrawable(arrayOf<Drawable>(transition, gradient))
        view.background = layerDrawable
        // The fade runs from the old colour to the new over 900 ms, under the gradient layer.
        transition.startTransition(900)
    }

    companion object {
        var currentColor = 0
        var transparentEndColor = Color.BLACK
    }
}
