/*
 * Drives Google sign-in through Credential Manager. signIn asks the remote repository for a
 * challenge and runs fetchIdToken under the attempt's generation through ExpiryPolicy. It then
 * hands the token to the repository only if the activity is alive and the session generation has
 * not moved. Every failure except coroutine cancellation comes back as a failed AuthResult with a
 * reason code. fetchIdToken puts the challenge's server client id and nonce into a Sign in with
 * Google request, shows the credential prompt and takes the ID token from the returned bundle.
 */
package app.auth

import android.content.MutableContextWrapper
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.credentials.Credential
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import app.library.SessionStore
import app.ui.ActivityBase
import app.work.WorkTask
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.garvenix.orgs.data.remote.Repo
import com.garvenix.orgs.data.remote.Repo.GoogleAttempt
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.googleChallenge
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive

class GoogleCredentialAuth {

    /**
     * Suspends while the credential prompt is shown and returns the ID token. A wrong credential
     * kind throws IllegalArgumentException. A missing or empty id or token throws
     * GoogleIdTokenParsingException.
     */
    suspend fun fetchIdToken(context: ActivityBase, attempt: GoogleAttempt): String {
        val signInOption =
                GetSignInWithGoogleOption.Builder(attempt.challenge.serverClientId)
                        .setNonce(attempt.challenge.nonce)
                        .build()
        val request =
                GetCredentialRequest.Builder()
                        .addCredentialOption(signInOption)
                        .build()
        // The same wrapper is used both to create the manager and to show the prompt.
        val credentialContext = MutableContextWrapper(context)
        val response =
                CredentialManager.create(credentialContext)
                        .getCredential(credentialContext, request)
        val credential: Credential = response.credential
        // Only a custom credential of the Google ID token type is accepted. Anything else falls
        // through to the throw after this block, which sits outside the try and so is not
        // rewrapped.
        if (credential is CustomCredential &&
                        credential.type ==
                                "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
        ) {
            val data = credential.data
            try {
                val subject =
                        data.getString(
                                "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID"
                        )
                val idToken =
                        data.getString(
                                "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN"
                        )
                val displayName =
                        data.getString(
                                "com.google.android.libraries.identity.googleid.BUNDLE_KEY_DISPLAY_NAME"
                        )
                val familyName =
                        data.getString(
                                "com.google.android.libraries.identity.googleid.BUNDLE_KEY_FAMILY_NAME"
                        )
                val givenName =
                        data.getString(
                                "com.google.android.libraries.identity.googleid.BUNDLE_KEY_GIVEN_NAME"
                        )
                // API 33 and later use the class-typed getParcelable, and older releases use the
                // untyped overload.
                val profilePictureUri =
                        if (Build.VERSION.SDK_INT >= 33) {
                            data.getParcelable(
                                    "com.google.android.libraries.identity.googleid.BUNDLE_KEY_PROFILE_PICTURE_URI",
                                    Uri::class.java
                            )
                        } else {
                            data.getParcelable<Uri>(
                                    "com.google.android.libraries.identity.googleid.BUNDLE_KEY_PROFILE_PICTURE_URI"
                            )
                        }
                val phoneNumber =
                        data.getString(
                                "com.google.android.libraries.identity.googleid.BUNDLE_KEY_PHONE_NUMBER"
                        )
                // A null id or token throws here. Like the empty checks below, the catch rewraps
                // it as GoogleIdTokenParsingException.
                subject!!
                idToken!!
                // Rebuilds the Google ID token credential bundle; only the token is returned.
                val result = Bundle()
                result.putString(
                        "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID",
                        subject
                )
                result.putString(
                        "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN",
                        idToken
                )
                result.putString(
                        "com.google.android.libraries.identity.googleid.BUNDLE_KEY_DISPLAY_NAME",
                        displayName
                )
                result.putString(
                        "com.google.android.libraries.identity.googleid.BUNDLE_KEY_FAMILY_NAME",
                        familyName
                )
                result.putString(
                        "com.google.android.libraries.identity.googleid.BUNDLE_KEY_GIVEN_NAME",
                        givenName
                )
                result.putString(
                        "com.google.android.libraries.identity.googleid.BUNDLE_KEY_PHONE_NUMBER",
                        phoneNumber
                )
                result.putParcelable(
                        "com.google.android.libraries.identity.googleid.BUNDLE_KEY_PROFILE_PICTURE_URI",
                        profilePictureUri
                )
                require(subject.isNotEmpty()) { "id should not be empty" }
                require(idToken.isNotEmpty()) { "idToken should not be empty" }
                return idToken
            } catch (e: Exception) {
                throw GoogleIdTokenParsingException(e)
            }
        }
        throw IllegalArgumentException("google_invalid_credential")
    }

    suspend fun signIn(
            context: ActivityBase,
            clientId: String,
            nonce: String
    ): com.garvenix.orgs.data.remote.Repo.AuthResult {
        // Held in a reference so that the token lambda and the finally block both see the attempt
        // once the challenge call succeeds. If that call throws, the reference stays null and
        // nothing is cancelled.
        val googleAttempt = Ref.ObjectRef<GoogleAttempt>()
        try {
            val attempt = RemoteRepository.googleChallenge(clientId, nonce)
            googleAttempt.element = attempt
            // An unavailable challenge returns its own error code without showing any prompt.
            if (!attempt.challenge.available) {
                return Repo.AuthResult(false, attempt.challenge.error)
            }
            // Checked after the network call, because the activity may have closed while the call
            // was waiting.
            if (context.isDestroyed || context.isFinishing) {
                return Repo.AuthResult(false, "google_cancelled")
            }
            val token: String =
                    ExpiryPolicy.suspendInstance.runForGeneration(
                            attempt.generation,
                            GoogleAttemptLambda(context, googleAttempt)
                    ) as
                            String
            // Throws CancellationException if this coroutine was cancelled during the prompt. The
            // first catch rethrows it, so cancellation propagates instead of becoming a result.
            coroutineContext.ensureActive()
            // The session may have changed while the credential prompt was shown.
            if (!context.isDestroyed && !context.isFinishing &&
                            attempt.generation == SessionStore.sessionGeneration
            ) {
                return RemoteRepository.completeGoogle(attempt, token)
            }
            // For example, an attempt made at generation 4 whose token arrives after the session
            // has moved to 5 ends here with session_changed.
            return Repo.AuthResult(false, "session_changed")
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (unavailable: WorkTask) {
            // A WorkTask exception is reported the same way as a moved session.
            return Repo.AuthResult(false, "session_changed")
        } catch (cancellation: androidx.credentials.exceptions.GetCredentialCancellationException) {
            return Repo.AuthResult(false, "google_cancelled")
        } catch (provider: androidx.credentials.exceptions.GetCredentialProviderConfigurationException) {
            return Repo.AuthResult(false, "google_provider_unavailable")
        } catch (openFailed: Exception) {
            // Any exception not matched by the earlier clauses maps to google_unavailable.
            return Repo.AuthResult(false, "google_unavailable")
        } finally {
            // Runs on success as well as on failure, so the attempt is cancelled even after
            // completeGoogle has returned.
            googleAttempt.element?.cancel()
        }
    }

    companion object {
        /**
         * Two separate instances of a class that holds no state; GoogleAttemptLambda uses
         * suspendInstance.
         */
        @JvmField val instance: GoogleCredentialAuth = GoogleCredentialAuth()
        @JvmField val suspendInstance: GoogleCredentialAuth = GoogleCredentialAuth()
    }
}
