/*
 * Hands a view's bottom system-bar inset to a callback each time the window insets reach the
 * view; DownloadsFragment pads its list with it. The insets are passed on unconsumed.
 */
package app.util

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object InsetsUtils {
    fun applyInsets(view: View, onBottomInset: (Int) -> Unit) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
            onBottomInset(insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom)
            insets
        }
        ViewCompat.requestApplyInsets(view)
    }
}
