/*
 * Holds process-wide sign-in plumbing: a list of change callbacks, a background IO scope,
 * sign-out, and a gate that runs an action only for a signed-in user. Sign-out first wipes the
 * stored session under a lock on SessionStore and bumps its generation. It then clears credential
 * state and tells the server in the background, and notifies listeners only after local state is
 * already empty. notifyListeners is also called from other sign-in paths, and it always ends by
 * scheduling a history sync.
 */
package app.auth

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import app.artwork.ViewUtils
import app.base.ActivityBase
import app.library.AuthStatus
import app.library.HistorySync
import app.library.SessionManager
import app.library.SessionStore
import com.garvenix.orgs.data.remote.ApiClient
import com.garvenix.orgs.data.remote.RemoteRepository
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import com.garvenix.orgs.R

object AuthSession {
    /**
     * CopyOnWriteArrayList lets listeners be added from any thread while notifyListeners iterates
     * over a snapshot, so a listener added during a notification is not called in that pass.
     */
    val listeners = CopyOnWriteArrayList<() -> Unit>()
    /**
     * SupervisorJob keeps one failed launch, such as a failed logout call, from cancelling the
     * other jobs in this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun addListener(listener: () -> Unit) {
        listeners += listener
    }

    fun removeListener(listener: () -> Unit) {
        listeners -= listener
    }

    /** A screen's listener object, kept so that the same instance can be removed again. */
    class SessionListener(private val onChanged: () -> Unit) : () -> Unit {
        override fun invoke() = onChanged()
    }

    fun notifyListeners() {
        // A failing listener must not keep the others from being notified.
        listeners.forEach { l -> runCatching(l) }
        HistorySync.scheduleSync()
    }

    fun signOut(context: Context) {
        // Both values are read before the wipe below, because the server logout still needs them
        // after local storage no longer holds them.
        val userId = SessionStore.getUserId()
        val refreshKey = SessionStore.getRefreshKey()
        // Drop the stored session and everything cached for it.
        synchronized(SessionStore) {
            // The generation is incremented under the same lock as the cache wipe, so no reader
            // holding this lock sees the new generation alongside old cached data.
            SessionStore.advanceGeneration(userId)
            SessionStore.sessionKey = null
            SessionStore.refreshKey = null
            SessionStore.sp.edit().remove("user_id").remove("user_key").remove("user_name").remove("user_email").remove("user_image")
                .remove("user_username").remove("user_pass_b64").remove("user_login_at")
                .remove("user_login_elapsed_v2").remove("user_login_ttl_v2").remove("user_renewal_operation_v1")
                .remove("session_cipher_v1").remove("refresh_cipher_v1").apply()
            ApiClient.reset()
        }
        // This value is read after the lock is released and is handed to ExpiryPolicy.runner with
        // the credential-clearing job.
        val generation = SessionStore.sessionGeneration
        val applicationContext = context.applicationContext
        // UNDISPATCHED runs the coroutine on the calling thread up to its first suspension, so the
        // clear request starts before signOut returns. CancellationException is rethrown so
        // cancellation still propagates.
        ExpiryPolicy.scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                ExpiryPolicy.runner.execute(generation) {
                    clearCredentialState(applicationContext)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Clearing the credential state is best effort; failures are ignored.
            }
        }
        // The server logout is not awaited, so the listeners and the toast below run whatever its
        // outcome.
        scope.launch {
            RemoteRepository.logout(userId, refreshKey)
        }
        notifyListeners()

        ViewUtils.showToast(context, context.getString(R.string.auth_session_toast))
    }

    /** requireSignIn under the name the account screen's rows call it by. */
    fun requireSession(activity: AppCompatActivity, action: () -> Unit) = requireSignIn(activity, action)

    /**
     * Checks run in order: with no stored login the login dialog is shown, and with a
     * SIGN_IN_REQUIRED state the account dialog is shown. Otherwise the action runs at once.
     */
    fun requireSignIn(activity: AppCompatActivity, action: () -> Unit) {
        if (!SessionStore.isLoggedIn()) {
            AuthDialogs.showLoginDialog(activity as ActivityBase) { action() }
            return
        }

        val currentState = SessionManager.currentState()
        if (currentState.kind == AuthStatus.SIGN_IN_REQUIRED) {
            AuthDialogs.showAccountDialog(activity as ActivityBase, action)
            return
        }

        // Renewal is not awaited, so the action runs with the current session. runCatching keeps a
        // failed renewal from surfacing in the scope.
        if (!SessionStore.isSessionFresh()) {
            scope.launch {
                runCatching {
                    RemoteRepository.renewSessionWithTimeout(SessionStore.getSessionKey(), false)
                }
            }
        }
        action()
    }

    /**
     * signOut passes the application context here, so the background job does not hold the
     * activity.
     */
    private suspend fun clearCredentialState(context: Context) {
        CredentialManager.create(context).clearCredentialState(ClearCredentialStateRequest())
    }
}
