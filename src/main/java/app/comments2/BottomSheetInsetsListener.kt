/*
 * Adjusts the comment sheet to window insets. It pads the layout's bottom by the keyboard height
 * above the navigation bar. It grows the sheet while the keyboard is shown and shrinks it to
 * minPeekHeight otherwise.
 */
package app.comments2

import android.view.View
import android.widget.LinearLayout
import app.databinding.CommentInputBinding
import app.ui2.ActionSheetDialog
import kotlin.jvm.internal.Ref.ObjectRef
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

class BottomSheetInsetsListener(
    val layout: LinearLayout,
    val peekHeight: Int,
    val minPeekHeight: Int,
    val binding: CommentInputBinding,
    val dialog: ActionSheetDialog,
    val stateRef: ObjectRef<CommentAdapter?>,
) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val navBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        val imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
        // Example: ime 900 and nav 120 give 780, while ime 0 and nav 120 give 0.
        val padding = if (imeBottom - navBottom < 0) 0 else imeBottom - navBottom
        // The padding is only reset when it changes.
        if (layout.paddingBottom != padding) {
            layout.setPadding(0, 0, 0, padding)
        }
        // keyboard is shown
        if (imeBottom > 0) {
            // 519: system bars mask
            val top = insets.getInsets(519).top
            // Example: peek 1600, top 80 and nav 120 give 1400; results below minPeekHeight are
            // raised to it.
            val maxHeight = peekHeight - top - navBottom
            binding.setSheetHeight(dialog, if (maxHeight >= minPeekHeight) maxHeight else minPeekHeight)
            // A failing state change is swallowed so that scrollToLast still runs.
            runCatching { dialog.behavior.setState(3) }
            scrollToLast(stateRef, binding)
        } else {
            binding.setSheetHeight(dialog, minPeekHeight)
        }
        return insets
    }
}
