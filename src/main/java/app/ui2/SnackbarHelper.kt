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

    fun isNetworkAvailable(context: Context): Boolean = app.ui2.isNetworkAvailable(context)

    fun getErrorMessage(context: Context): String = app.ui2.getErrorMessage(context)
}
