/*
 * The sign-in requests the sign-in and verification sheets (AuthDialogs) make through
 * SessionManager: login and register send the sheet's form (authRequestCoroutine), Google sign-in
 * runs the credential prompt (GoogleCredentialAuth), and the email code is asked for and checked
 * with the account's code challenge (RemoteRepository.requestChallenge / signInWithToken). Each
 * answers as a Repo.AuthResult whose httpStatus is 200 on success.
 */
package app.auth

import app.base.ActivityBase
import app.library.SessionManager
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.Repo
import java.util.UUID
import kotlin.jvm.internal.Ref

/** The code challenge the last resend opened; verifyEmail answers it. */
@Volatile
private var emailChallengeId: String = ""

suspend fun SessionManager.login(email: String, password: String): Repo.AuthResult =
    authRequestCoroutine(Ref.BooleanRef(), "", email, password, "", "")

suspend fun SessionManager.register(name: String, username: String, email: String, password: String): Repo.AuthResult =
    authRequestCoroutine(Ref.BooleanRef().apply { element = true }, name, email, password, username, "")

suspend fun SessionManager.signInWithGoogle(activity: ActivityBase): Repo.AuthResult =
    GoogleCredentialAuth.instance.signIn(activity, "signin", UUID.randomUUID().toString())

suspend fun SessionManager.resendVerificationEmail(): Repo.AuthResult {
    val challenge = RemoteRepository.requestChallenge()
    if (!challenge.ok) return Repo.AuthResult(false, challenge.error)
    if (challenge.challengeId.isNotBlank()) emailChallengeId = challenge.challengeId
    return Repo.AuthResult(true, httpStatus = 200)
}

suspend fun SessionManager.verifyEmail(code: String): Repo.AuthResult {
    val result = RemoteRepository.signInWithToken(code, emailChallengeId)
    return if (result.ok) result.copy(httpStatus = 200) else result
}
