/*
 * Forgets a retry when its snackbar goes away, so a dismissed bar leaves no binding on its root.
 * A root that already holds a newer binding keeps it.
 */
package app.ui2

import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.garvenix.orgs.R

class RetryDismissCallback(
    val root: View,
    val binding: RetryBinding
) : Snackbar.Callback() {

    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
        if (root.getTag(R.id.snackbar_helper_kt_binding) === binding) {
            clearPendingAction(root)
        }
    }
}
