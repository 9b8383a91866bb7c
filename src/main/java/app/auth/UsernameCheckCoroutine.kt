/*
 * Waits 400 ms, asks the server whether a username can be used, and shows the answer on the form's
 * status text through AuthDialogs.showFieldError. The caller shares requestedUsernameRef, which
 * holds the name last asked about, and usernameStateRef, which receives the latest answer.
 */
package app.auth

import app.artwork.ViewUtils
import app.base.ActivityBase
import app.databinding.ListenerRegistry
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.RemoteRepository
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

internal suspend fun usernameCheckCoroutine(
        name: String,
        requestedUsernameRef: Ref.ObjectRef<Any?>,
        usernameStateRef: Ref.ObjectRef<Any?>,
        activity: ActivityBase,
        binding: ListenerRegistry
) {
    // If this coroutine is cancelled during the pause, the server is never called.
    delay(400)
    val state = RemoteRepository.checkUsernameAvailability(name)
    // Drop the answer if the user typed another name in the meantime
    if (requestedUsernameRef.element != name) return

    // A null answer hides the status text and leaves usernameStateRef unchanged.
    if (state == null) {
        ViewUtils.setVisible(binding.statusText, false)
        return
    }

    usernameStateRef.element = state
    // Validity is checked before availability. A valid but unavailable name reads as reserved only
    // when reason is exactly "reserved"; otherwise it reads as taken.
    when {
        !state.valid -> AuthDialogs.showFieldError(binding, activity, activity.getString(R.string.auth_error_username_invalid), false)
        state.available -> AuthDialogs.showFieldError(binding, activity, activity.getString(R.string.auth_username_available), true)
        state.reason == "reserved" -> AuthDialogs.showFieldError(binding, activity, activity.getString(R.string.auth_username_reserved), false)
        else -> AuthDialogs.showFieldError(binding, activity, activity.getString(R.string.auth_username_taken), false)
    }
}
