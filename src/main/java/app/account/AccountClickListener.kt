/*
 * Routes a click on an account-screen row, picked by clickId, to a dialog, a screen or an
 * AccountMenuAction callback. Rows that need a user check AccountActivity.isSignedIn before the
 * stored user_id, and fall back to a login prompt whose callback refreshes or re-checks the
 * account. The code row builds a redemption dialog and records it on the activity before showing
 * it.
 */
package app.account

import android.content.Intent
import android.text.InputType
import android.view.View
import android.widget.EditText
import app.artwork.ViewUtils
import app.auth.AuthDialogs
import app.auth.AuthSession
import app.library.SessionStore
import app.settings.SettingsDialogs
import app.support.PreconditionUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.account.AccountActivity
import com.garvenix.orgs.ui.account.ProfileActivity
import com.garvenix.orgs.ui.account.SubscriptionActivity
import com.garvenix.orgs.ui.library.HistoryActivity
import com.garvenix.orgs.ui.library.MyListActivity

/** Handles the clicks of the account screen's rows. */
class AccountClickListener(
    private val target: AccountActivity,
    private val clickId: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (clickId) {
            // Confirmation whose callback (action 2) only refreshes the account.
            0 -> AuthDialogs.showVerifyEmailDialog(target, AccountMenuAction(target, 2))

            1 -> {
                // Code dialog: only for signed-in users, one at a time, and not while a code is being redeemed
                if (!SessionStore.sp.getString("user_id", "").isNullOrEmpty() &&
                    !target.pendingRefresh &&
                    !target.pendingSubscriptionRefresh &&
                    !target.isDestroyed && !target.isFinishing) {
                    // Set before the dialog exists so a second click is refused by the guard
                    // above; the failure path below clears it again.
                    target.pendingSubscriptionRefresh = true
                    // Session generation at opening; InputDialogClickListener compares such a
                    // snapshot with the current one and drops the code if they differ.
                    val snapshotId = SessionStore.sessionGeneration
                    val input = EditText(target).apply {
                        id = R.id.input
                        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                        setSingleLine()
                        hint = target.getString(R.string.account_code)
                        // Horizontal 16 dp and vertical 12 dp padding, converted to pixels for
                        // this display.
                        setPadding(
                            ViewUtils.dpToPx(context, 16f),
                            ViewUtils.dpToPx(context, 12f),
                            ViewUtils.dpToPx(context, 16f),
                            ViewUtils.dpToPx(context, 12f)
                        )
                    }
                    // Both buttons are created with null listeners; the show listener receives the
                    // dialog once it is shown.
                    val dialog = MaterialAlertDialogBuilder(target)
                        .setTitle(R.string.subscription_code)
                        .setMessage(R.string.support_code_info)
                        .setView(input)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.activate, null)
                        .create()
                    // The holder ties dialog and input together, so the same object goes to
                    // the activity's lifecycle now, to the dismiss listener, and off the lifecycle if showing fails.
                    val holder = LifecycleObserverAdapter(dialog, input)
                    target.lifecycle.addObserver(holder)
                    dialog.setOnDismissListener(InputDialogDismissListener(target, holder, input))
                    dialog.setOnShowListener(DialogShowListener(snapshotId, input, target, dialog))
                    // If the dialog cannot be shown, undo the bookkeeping done above
                    runCatching { dialog.show() }.onFailure {
                        target.pendingSubscriptionRefresh = false; target.lifecycle.removeObserver(holder); input.setText("")
                    }
                }
            }

            2 -> SettingsDialogs.showSettingsDialog(target)

            3 -> target.startActivity(PreconditionUtils.supportIntent(target))

            4 -> {
                when {
                    // The signed-in state takes precedence over a stored user id; the notice's
                    // callback (action 5) refreshes the account.
                    AccountActivity.isSignedIn() ->
                        AuthDialogs.showAccountDialog(target, AccountMenuAction(target, 5))
                    // A user id without the signed-in state opens the profile; with neither, the
                    // login prompt's callback (action 6) refreshes.
                    !SessionStore.sp.getString("user_id", "").isNullOrEmpty() ->
                        target.startActivity(Intent(target, ProfileActivity::class.java))
                    else ->
                        AuthDialogs.showLoginDialog(target, AccountMenuAction(target, 6))
                }
            }

            5 -> {
                when {
                    AccountActivity.isSignedIn() ->
                        AuthDialogs.showAccountDialog(target, AccountMenuAction(target, 3))
                    // A stored user id asks for logout confirmation; on confirm,
                    // ConfirmDialogListener action 0 signs out and refreshes the account.
                    !SessionStore.sp.getString("user_id", "").isNullOrEmpty() ->
                        MaterialAlertDialogBuilder(target)
                            .setTitle(R.string.logout)
                            .setMessage(R.string.logout_are_you_sure)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.logout, ConfirmDialogListener(0, target))
                            .show()
                    else ->
                        AuthDialogs.showLoginDialog(target, AccountMenuAction(target, 4))
                }
            }

            6 -> target.finish()

            7 -> target.startActivity(Intent(target, MyListActivity::class.java))

            8 -> target.startActivity(Intent(target, HistoryActivity::class.java))

            // The session check's callback (action 10) opens the ratings screen.
            9 -> AuthSession.requireSession(target, AccountMenuAction(target, 10))

            10 -> {
                val userId = SessionStore.sp.getString("user_id", "") ?: ""
                if (userId.isNotEmpty()) {
                    target.startActivity(Intent(target, SubscriptionActivity::class.java))
                } else {
                    // After login, action 7 checks the user id again and only then opens the
                    // subscription screen.
                    AuthDialogs.showLoginDialog(target, AccountMenuAction(target, 7))
                }
            }

            else -> {
                // Any clickId above 10 lands here: a confirmation (action 8) for a stored user id,
                // else a login prompt (action 9); both callbacks only refresh.
                val userId = SessionStore.sp.getString("user_id", "") ?: ""
                if (userId.isNotEmpty()) {
                    AuthDialogs.showVerifyEmailDialog(target, AccountMenuAction(target, 8))
                } else {
                    AuthDialogs.showLoginDialog(target, AccountMenuAction(target, 9))
                }
            }
        }
    }
}
