/*
 * Loads the image at a URI through Glide, scaled to 240 by 240, and turns it into one background
 * colour. load fetches the bitmap, then runs extractDarkColor on the main dispatcher.
 * extractDarkColor gathers up to seven swatch colours from Palette through addColor and darkens
 * the first one found. Any exception gives the black colour resource.
 */
package app.artwork

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.palette.graphics.Palette
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.motorola.partner.music.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import common.Logger

class ArtworkPaletteLoader(private val context: Context, private val uri: Uri) {
    suspend fun load(): Int {
        return try {
            val bitmap: Bitmap? = Glide.with(context)
                .asBitmap()
                .load(uri)
                .apply(RequestOptions().override(240, 240))
                .submit()
                .get()
            withContext(Dispatchers.Main) {
                if (bitmap != null) {
                    extractDarkColor(bitmap)
                } else {
                    ContextCompat.getColor(context, R.color.black)
                }
            }
        } catch (e: Exception) {
            ContextCompat.getColor(context, R.color.black)
        }
    }

    private fun extractDarkColor(bitmap: Bitmap): Int {
        val palette = Palette.from(bitmap).generate()

        val colors = ArrayList<Int>()

        // Candidates in order of preference; the first one collected wins.
        addColor(colors, palette.getDarkVibrantColor(0))
        addColor(colors, palette.getVibrantColor(0))
        addColor(colors, palette.getMutedColor(0))
        addColor(colors, palette.getLightVibrantColor(0))
        addColor(colors, palette.getLightMutedColor(0))
        addColor(colors, palette.getDarkMutedColor(0))
        // The dominant colour comes last, so it is used only when no vibrant or muted swatch was
        // found.
        addColor(colors, palette.getDominantColor(0))

        for (swatchColor in colors) {
            Logger.log("CliMusicBackgroundColor", "swatch: ${Integer.toHexString(swatchColor)}")
        }

        return if (colors.isNotEmpty()) {
            // Lays black at alpha 63 of 255 over the first candidate, e.g. 0xFF80C0FF becomes
            // 0xFF6090C0.
            ColorUtils.compositeColors(Color.argb(63, 0, 0, 0), colors[0])
        } else {
            -14145496
        }
    }

    /** Collects a colour that the palette found; an absent swatch gives 0 and is skipped. */
    private fun addColor(colors: ArrayList<Int>, color: Int) {
        if (color != 0) {
            colors.add(color)
        }
    }
}
