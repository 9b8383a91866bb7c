/*
 * Runs the auth request off the main thread, then updates the dialog from the result. It always
 * hides the loading indicator, then either finishes with a toast, a dismissal and onSuccess, or
 * shows an error through AuthDialogs.showServerError. The caller reads the shared flags:
 * loadingRef is cleared on every outcome and successRef is set only on success. Server error text
 * is turned into localized strings by a chain of checks.
 */
package app.auth

import app.artwork.ViewUtils
import app.base.ActivityBase
import app.databinding.ListenerRegistry
import app.sheet.ActionSheetDialog
import app.library.SessionState
import com.garvenix.orgs.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

internal suspend fun authSubmitCoroutine(
    loadingRef: Ref.BooleanRef,
    binding: ListenerRegistry,
    successRef: Ref.BooleanRef,
    activity: ActivityBase,
    isEmailMode: Ref.BooleanRef,
    dialog: ActionSheetDialog,
    onSuccess: (() -> Unit)?,
    name: String,
    email: String,
    password: String,
    strUsername: String,
    recoveryUserId: String,
    sessionGeneration: SessionState
) {
    // Only the request runs on Dispatchers.IO. Everything after it resumes on the caller's
    // dispatcher, where the view updates run.
    val result = withContext(Dispatchers.IO) {
        authRequestCoroutine(isEmailMode, name, email, password, strUsername, recoveryUserId)
    }
    loadingRef.element = false
    ViewUtils.setVisibleAnimated(binding.refreshListeners, false)
    binding.resultListeners.alpha = 1f
    if (!result.ok) {
        // Every failure, device-limit ones included, is reported to onAuthFailed before any
        // message is chosen.
        AuthDialogs.onAuthFailed(recoveryUserId, sessionGeneration)
    }

    if (result.ok) {
        successRef.element = true
        val successMessage = activity.getString(if (isEmailMode.element) 2131886160 else 2131886184)
        ViewUtils.showToast(activity, successMessage)
        BannerHolder.clear()
        dialog.dismiss()
        onSuccess?.invoke()
        return
    }

    // A device-limit failure shows its own message with the device name, or a fallback string when
    // the name is blank, and skips the mapping below.
    if (result.isDeviceLimit) {
        var deviceLabel = result.deviceName
        if (deviceLabel.isBlank()) {
            deviceLabel = activity.getString(2131886163)
        }
        AuthDialogs.showServerError(
            binding,
            activity,
            isEmailMode,
            activity.getString(2131886162, deviceLabel),
            result
        )
        return
    }

    // Map server error codes and messages to localized text
    var message = result.error
    if (message == "no_connection") {
        message = activity.getString(R.string.no_connection_retry)
    } else if (message == "recovery_account_mismatch") {
        message = activity.getString(R.string.rewards_recovery_login_blocked)
    } else if (message in listOf("password_invalid", "invalid_password", "current_password_invalid")) {
        message = activity.getString(2131886166)
    } else if (message.contains("login is invalid", ignoreCase = true)) {
        message = activity.getString(2131886166)
    } else if (message.contains("email is invalid", ignoreCase = true)) {
        message = activity.getString(2131886164)
    } else if (message.contains("username is already taken", ignoreCase = true)) {
        message = activity.getString(R.string.auth_username_taken)
    } else if (message.contains("Username must be", ignoreCase = true) ||
        message.contains("username", ignoreCase = true)
    ) {
        message = activity.getString(2131886170)
    } else if (message.contains("name must", ignoreCase = true)) {
        message = activity.getString(2131886167)
    } else if (message.contains("password", ignoreCase = true)) {
        message = activity.getString(2131886168)
    } else if (message.contains("email is already registered", ignoreCase = true)) {
        message = activity.getString(2131886169)
    } else if (message.contains("already", ignoreCase = true) || message.contains("used", ignoreCase = true)) {
        message = activity.getString(2131886169)
    } else if (message.isBlank() || message == "generic") {
        message = activity.getString(2131886165)
    }
    AuthDialogs.showServerError(binding, activity, isEmailMode, message, result)
}
