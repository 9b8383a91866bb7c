/*
 * Small view helpers: visibility, dp to pixels and toasts.
 */
package util

import android.content.Context
import android.view.View
import android.widget.Toast

object Views {
    @JvmStatic
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Rounds: 10 dp at density 2.625 gives 26. */
    @JvmStatic
    fun dp(context: Context, dp: Float): Int = Math.round(dp * context.resources.displayMetrics.density)

    @JvmStatic
    fun toast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
