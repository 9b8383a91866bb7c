/*
 * Validates and submits a redemption code from the code dialog: blank input keeps the dialog open
 * with an error, a changed session just closes it, and otherwise redemption starts in a
 * LinkAccountContinuation.
 */
package app.account

import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import app.library.SessionStore
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.account.AccountActivity
import kotlinx.coroutines.launch

class InputDialogClickListener(
    private val snapshotId: Long,
    private val input: EditText,
    private val activity: AccountActivity,
    private val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(v: View) {
        val codeStr = input.text.toString()
        if (codeStr.isBlank()) { input.error = activity.getString(R.string.sub_code_hint); return }
        // The session changed since the dialog was opened
        if (snapshotId != SessionStore.sessionGeneration) { dialog.dismiss(); return }
        // Makes AccountClickListener's guard refuse a new code dialog.
        activity.pendingRefresh = true
        dialog.dismiss()
        activity.binding.redeemCodeRow.isEnabled = false
        // The job runs on lifecycleScope, so it is cancelled if the activity is destroyed.
        activity.lifecycleScope.launch { linkAccount(activity, codeStr, snapshotId) }
    }
}
