/*
 * Reacts to layout changes of a view by posting one PlayerRunnable on anchorView, and uses the
 * shared boolean so that at most one is waiting at a time.
 */
package app.ui2

import android.view.View
import app.comments.PlayerRunnable
import kotlin.jvm.internal.Ref

class LayoutChangeListener(
    val state: Ref.BooleanRef,
    val anchorView: View,
    val parentHolder: Ref.ObjectRef<Any?>,
    val targetView: View,
    val listener: Padding
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View,
        left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        // A layout pass that leaves all four bounds unchanged does nothing.
        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
            // The flag is set before posting and handed to the runnable; while it stays true,
            // further changes post nothing.
            if (!state.element) {
                state.element = true
                val scheduled = PlayerRunnable(
                    state,
                    parentHolder,
                    anchorView,
                    targetView,
                    listener,
                    3
                )
                anchorView.post(scheduled)
            }
        }
    }
}
