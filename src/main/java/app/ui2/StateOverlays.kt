/*
 * The filter screen's state overlays on a root view: before a new load, clear drops the retry
 * notice (and its snackbar) that an earlier failed load left on that root.
 */
package app.ui2

import android.view.View

object StateOverlays {
    fun clear(root: View) {
        clearPendingAction(root)
    }
}
