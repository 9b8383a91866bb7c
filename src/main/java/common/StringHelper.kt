package common

import android.content.Context

/** Theme helpers for screens. */
object StringHelper {
    /** Applies the style's attributes over the context's theme. */
    fun applyStyle(context: Context, styleRes: Int) {
        context.theme.applyStyle(styleRes, true)
    }
}
