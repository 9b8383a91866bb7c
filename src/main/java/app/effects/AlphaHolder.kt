/*
 * A drawable faded by AnimatorUpdateHandler kind 3: the drawable takes the 0-255 alpha, and
 * alpha keeps the animator's raw fraction so the fade can be read back.
 */
package app.effects

import android.graphics.drawable.Drawable

class AlphaHolder(@JvmField val view: Drawable) {
    @JvmField var alpha = 1f
}
