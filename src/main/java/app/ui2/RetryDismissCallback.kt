/*
 * Forgets a retry when its snackbar goes away, so a dismissed bar leaves no binding on its root.
 * A root that already holds a newer binding keeps it.
 */
package app.ui2

import android.view.View
import com.google.android.material.snackbar.Snackbar

class RetryDismissCallback(
    val root: View,
    val binding: RetryBinding
) : Snackbar.Callback() {

    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
        if (root.getTag(2131363378) === binding) {
            clearPendingAction(root)
        }
    }
}
