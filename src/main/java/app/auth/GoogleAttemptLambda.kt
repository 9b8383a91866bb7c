/*
 * Suspend block that returns the Google ID token for the attempt held in the shared reference,
 * read when invoked rather than when constructed.
 */
package app.auth

import app.ui.ActivityBase
import com.garvenix.orgs.data.remote.Repo.GoogleAttempt
import kotlin.jvm.internal.Ref

internal class GoogleAttemptLambda(
        private val context: ActivityBase,
        private val attemptRef: Ref.ObjectRef<GoogleAttempt>
) : suspend () -> String {
        override suspend fun invoke(): String {
                val attempt2 = attemptRef.element
                return GoogleCredentialAuth.suspendInstance.fetchIdToken(context, attempt2)
        }
}
