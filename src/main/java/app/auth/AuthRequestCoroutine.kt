/*
 * Chooses between registration and login, sends the matching form to RemoteRepository.auth, and
 * returns its AuthResult. Email mode registers. Otherwise a non-empty recoveryUserId turns the
 * login into a recovery login that is bound to the stored user_id.
 */
package app.auth

import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.Repo
import app.library.SessionStore
import kotlin.jvm.internal.Ref

internal suspend fun authRequestCoroutine(
        isEmailModeRef: Ref.BooleanRef,
        name: String,
        email: String,
        password: String,
        strUsername: String,
        recoveryUserId: String
): Repo.AuthResult {
    return if (isEmailModeRef.element) {
        val params =
                mapOf(
                        "name" to name,
                        "email" to email,
                        "username" to email,
                        "password" to password,
                        "handle" to
                                strUsername.trim()
                                        .substringBefore("@")
                                        .lowercase(),
                )
        RemoteRepository.auth("user/register", params, email, "")
    } else {
        // Any non-empty id takes the recovery path, even one made only of whitespace. There, a
        // blank id or one that differs from the stored user_id (read as empty when absent) returns
        // session_changed without sending a request.
        if (recoveryUserId.length > 0) {
            // Recovery login only for the account that is still signed in
            if (recoveryUserId.isBlank() ||
                    (SessionStore.sp.getString("user_id", "") ?: "") != recoveryUserId
            ) {
                Repo.AuthResult(ok = false, error = "session_changed")
            } else {
                val params =
                        mapOf(
                                "username" to email,
                                "password" to password,
                                "recovery_user_id" to recoveryUserId,
                        )
                RemoteRepository.auth("user/login", params, email, recoveryUserId)
            }
        } else {
            val params = mapOf("username" to email, "password" to password)
            // A plain login passes an empty recovery id to auth.
            RemoteRepository.auth("user/login", params, email, "")
        }
    }
}
