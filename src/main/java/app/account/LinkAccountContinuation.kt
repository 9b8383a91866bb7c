/*
 * Runs a Google sign-in in link mode with the given token and reports the outcome as a toast. On
 * success it also notifies session listeners and redraws the account screen.
 */
package app.account

import app.artwork.showToast
import app.auth.AuthDialogs
import app.auth.AuthSession
import app.auth.GoogleCredentialAuth
import app.library.SessionStore
import com.garvenix.orgs.R.string
import com.garvenix.orgs.ui.account.AccountActivity

suspend fun linkAccount(activity: AccountActivity, token: String, version: Long) {
    try {
        val result = GoogleCredentialAuth.instance.signIn(activity, "link", token)
        // The session changed while the request was running; drop the result.
        if (version != SessionStore.sessionGeneration) return
        val message = if (result.ok) {
            activity.getString(string.ph_verification_notice)
        } else {
            AuthDialogs.mapErrorToMessage(activity, result.error)
        }
        showToast(activity, message)
        if (result.ok) {
            AuthSession.notifyListeners()
            activity.refreshUi()
        }
    } finally {
        // Runs even after a stale result or an exception, so the flag is always cleared and the
        // button is re-enabled unless the activity is destroyed.
        activity.pendingRefresh = false
        if (!activity.isDestroyed) {
            activity.binding.redeemCodeRow.isEnabled = true
        }
    }
}
