/*
 * Handles one tap on the auth dialog's submit button: it drops repeat taps and stale users, locks
 * the form, then signs in inside a coroutine on the activity scope and acts on the outcome. The
 * shared BooleanRef holders connect it to the other dialog listeners. inProgress blocks a second
 * submit. errorFlag goes to every banner call. succeeded is set only on success, so later handling
 * can tell how the dialog ended.
 */
package app.auth

import kotlinx.coroutines.CoroutineScope
import android.view.View
import app.artwork.ViewUtils
import app.databinding.ListenerRegistry
import app.sheet.ActionSheetDialog
import app.library.SessionState
import app.ui.ActivityBase
import com.garvenix.orgs.R
import kotlin.jvm.internal.Ref.BooleanRef
import kotlinx.coroutines.launch

/**
 * Submit button of the auth dialog: runs the login or recovery request and shows its outcome.
 */
class LoginButtonListener(
    private val inProgress: BooleanRef,
    private val dialog: ActionSheetDialog,
    private val binding: ListenerRegistry,
    private val scope: CoroutineScope,
    private val username: String,
    private val context: ActivityBase,
    private val errorFlag: BooleanRef,
    private val succeeded: BooleanRef,
    private val onSuccess: (() -> Unit)?,
    private val state: SessionState
) : View.OnClickListener {

    override fun onClick(v: View) {
        if (inProgress.element) return
        // If the dialog's username is no longer the current user, the dialog closes and no request
        // is sent.
        if (!AuthDialogs.isCurrentUser(username)) {
            dialog.dismiss()
            return
        }
        // The flag is raised and the button disabled before launch, so a second tap during the
        // request returns at the first check.
        inProgress.element = true
        binding.submitButton.isEnabled = false
        ViewUtils.setProgressVisible(binding.refreshListeners, true)
        // A null message and null outcome clear any banner left from an earlier attempt.
        AuthDialogs.showServerError(binding, context, errorFlag, null, null)
        scope.launch {
            // A non-empty username selects the recover action, and an empty one selects login.
            val action = if (username.isNotEmpty()) "recover" else "login"
            val outcome = GoogleCredentialAuth.signIn(context, action, "")
            // The form is unlocked before the outcome is checked, so every branch below leaves it
            // usable again.
            inProgress.element = false
            binding.submitButton.isEnabled = true
            ViewUtils.setProgressVisible(binding.refreshListeners, false)
            // A failed outcome is reported against the username and session state before the
            // failure is shown.
            if (!outcome.ok) {
                AuthDialogs.reportSessionError(username, state)
            }
            if (outcome.ok) {
                // succeeded is set and listeners are notified before the dialog is dismissed, and
                // the optional onSuccess runs last.
                succeeded.element = true
                AuthSession.notifyListeners()
                dialog.dismiss()
                onSuccess?.invoke()
            } else if (outcome.isDeviceLimit) {
                var deviceName = outcome.deviceName
                // A blank device name is replaced by a fallback string, which is then formatted
                // into the named-device message.
                if (deviceName.isBlank()) {
                    deviceName = context.getString(R.string.warning_recovery_device_limit_message_generic)
                }
                val message = context.getString(R.string.warning_recovery_device_limit_message_named, deviceName)
                AuthDialogs.showServerError(binding, context, errorFlag, message, outcome)
            } else {
                // The account-mismatch code gets the generic warning string, and every other code
                // goes through mapErrorToMessage.
                val mapped = if (outcome.error == "recovery_account_mismatch") {
                    context.getString(R.string.warning)
                } else {
                    AuthDialogs.mapErrorToMessage(context, outcome.error)
                }
                AuthDialogs.showServerError(binding, context, errorFlag, mapped, outcome)
            }
        }
    }
}
