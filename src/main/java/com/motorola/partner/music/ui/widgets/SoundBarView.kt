/*
 * Image view that shows the animated now-playing drawable centered; callers start and stop
 * animatedDrawable to animate it.
 */
package com.motorola.partner.music.ui.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.AnimatedVectorDrawable
import android.util.AttributeSet
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import com.motorola.partner.music.R

@SuppressLint("AppCompatCustomView")
class SoundBarView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet?
) : ImageView(context, attrs) {

    // The cast throws if the resource is not an AnimatedVectorDrawable.
    val animatedDrawable: AnimatedVectorDrawable = ResourcesCompat.getDrawable(
        context.resources,
        R.drawable.ic_now_playing_animated,
        null
    ) as AnimatedVectorDrawable

    init {
        // CENTER draws the drawable at its own size without scaling.
        scaleType = ScaleType.CENTER

        setImageDrawable(animatedDrawable)
    }
}
