/*
 * Runs as a suspend block in a coroutine scope to finish a sign-in dialog. It sends the client id
 * and the token currently held in the shared reference to the remote repository. If the request is
 * still current for its generation and activity, it clears the shared busy flag and refreshes the
 * dialog's loading views. It then either closes the dialog and runs the success callback, or shows
 * a mapped error.
 */
package app.auth

import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import app.ui.ActivityBase
import app.sheet.ActionSheetDialog
import com.garvenix.orgs.data.remote.RemoteRepository
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class GoogleSignInLambda(
        private val clientId: String,
        private val tokenRef: Ref.ObjectRef<String>,
        private val dialog: ActionSheetDialog,
        private val inProgress: Ref.BooleanRef,
        private val onSuccess: () -> Unit,
        private val statusText: TextView,
        private val context: ActivityBase,
        private val generation: Long,
        private val signInButton: androidx.appcompat.widget.AppCompatButton,
        private val cancelButton: AppCompatButton,
        private val attestation: kotlin.jvm.internal.Ref.LongRef,
        private val progressBar: ProgressBar,
        private val inputField: EditText
) : suspend (CoroutineScope) -> Unit {

                override suspend fun invoke(scope: CoroutineScope) {
                        val result =
                                RemoteRepository.signInWithToken(clientId, tokenRef.element)
                        // A stale response, one whose generation no longer matches, only dismisses
                        // the dialog and leaves the busy flag, the views and the result untouched.
                        if (!AuthDialogs.isRequestCurrent(generation, context)) {
                                dialog.dismiss()
                                return
                        }
                        // Cleared before the refresh below, which is handed this same reference
                        // and so reads the new false value.
                        inProgress.element = false
                        AuthDialogs.updateLoadingState(
                                signInButton,
                                inProgress,
                                cancelButton,
                                attestation,
                                progressBar,
                                inputField
                        )
                        if (result.ok) {
                                // The banner is reset and the dialog dismissed before the success
                                // callback runs.
                                BannerHolder.reset()
                                dialog.dismiss()
                                onSuccess.invoke()
                        } else {
                                // On failure the dialog stays open with the message shown, so the
                                // user can try again.
                                val reasonText =
                                        AuthDialogs.mapErrorToMessage(context, result.error)
                                statusText.text = reasonText
                                return
                        }
                }
        }
