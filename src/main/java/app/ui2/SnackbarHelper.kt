/*
 * SnackbarHelperKt's retry notices and connection checks under the object name some callers use
 * (SnackbarHelper.clearPendingAction(root), …): each member is the file-level function of the
 * same name.
 */
package app.ui2

import android.content.Context
import android.view.View

object SnackbarHelper {
    fun clearPendingAction(root: View) = app.ui2.clearPendingAction(root)

    fun showDefaultSnackbar(root: View, action: () -> Unit) = app.ui2.showDefaultSnackbar(root, action)

    /** showRetrySnackbar with onAction as its retry (ui.filter.ContentLoadTask). */
    fun showSnackbar(view: View, message: String, onAction: () -> Any?) = showRetrySnackbar(view, message) { onAction() }

    fun isNetworkAvailable(context: Context): Boolean = app.ui2.isNetworkAvailable(context)

    fun getErrorMessage(context: Context): String = app.ui2.getErrorMessage(context)

    fun showError(view: View, message: String) = app.ui2.showError(view, message)
}
