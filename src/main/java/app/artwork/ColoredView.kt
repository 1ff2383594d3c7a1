/*
 * Base for wrappers of a View, with black as default colour.
 */
package app.artwork

import android.graphics.Color
import android.view.View

abstract class ColoredView(val view: View) {
    val defaultColor: Int = Color.BLACK
}
