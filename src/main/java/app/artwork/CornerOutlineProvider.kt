/*
 * Clips a view to an oval or to a rounded rectangle whose corner radius comes from a dimension
 * resource.
 */
package app.artwork

import android.content.Context
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import com.motorola.partner.music.R

class CornerOutlineProvider(context: Context, val type: OutlineShape) :
    ViewOutlineProvider() {

    val cornerRadius: Float =
        context.resources.getDimension(R.dimen.music_media_corner_radius)

    override fun getOutline(view: View, outline: Outline) {
        when (type) {
            // Bounds use the view's size when the outline is requested; SQUARE falls to the else
            // branch and gets rounded corners.
            OutlineShape.OVAL -> outline.setOval(0, 0, view.width, view.height)
            else ->
                outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
        }
    }

    enum class OutlineShape {
        SQUARE,
        OVAL
    }
}
