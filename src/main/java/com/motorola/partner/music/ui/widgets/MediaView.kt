/*
 * Image view that always clips its content to a square-shaped CornerOutlineProvider outline;
 * clipping is turned on in init and cannot be switched off afterwards.
 */
package com.motorola.partner.music.ui.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import app.artwork.CornerOutlineProvider

class MediaView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet?
) : AppCompatImageView(context, attrs) {

    private val squareOutline = CornerOutlineProvider(context, CornerOutlineProvider.OutlineShape.SQUARE)

    private val rounded = CornerOutlineProvider(context, CornerOutlineProvider.OutlineShape.OVAL)

    init {
        clipToOutline = true

        outlineProvider = squareOutline
    }

    // Ignores the argument and always enables clipping, so the outline set in init keeps applying.
    override fun setClipToOutline(
        clipToOutline: Boolean
    ) {
        super.setClipToOutline(true)
    }
}
