/*
 * Handles taps on the two buttons of an authentication bottom sheet, sharing mutable state with
 * the dialog code through Ref holders: the busy flag, the retry deadline and the current challenge
 * id. Mode 0, built by the second public constructor, asks the server for a challenge, honours a
 * server-sent retry wait and stores the challenge id. Mode 1, built by the first, checks the typed
 * text and hands it to AuthDialogs.googleSignInLambda. Both modes ignore taps while a request runs
 * or once the dialog's timestamp is no longer current. Both refresh button and progress state
 * through updateLoadingState.
 */
package app.auth

import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garvenix.orgs.data.remote.RemoteRepository
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.LongRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The mode is the first argument here. The public constructors differ only in parameter order, and
 * that order alone decides which mode a caller gets.
 */
class AuthButtonClickListener private constructor(
    private val mode: Int,
    private val inProgress: BooleanRef,
    private val input: EditText,
    private val messageView: TextView,
    private val scope: CoroutineScope,
    private val timestamp: Long,
    private val activity: AppCompatActivity,
    private val primaryButton: AppCompatButton,
    private val secondaryButton: AppCompatButton,
    private val deadline: LongRef,
    private val progressBar: ProgressBar,
    private val attemptRef: ObjectRef<String>,
    private val dialog: BottomSheetDialog,
    private val onSuccess: () -> Unit
) : View.OnClickListener {

    constructor(
        inProgress: BooleanRef, input: EditText, messageView: TextView, scope: CoroutineScope, timestamp: Long,
        activity: AppCompatActivity, primaryButton: AppCompatButton, secondaryButton: AppCompatButton,
        deadline: LongRef, progressBar: ProgressBar, attemptRef: ObjectRef<String>, dialog: BottomSheetDialog,
        onSuccess: () -> Unit
    ) : this(
        1, inProgress, input, messageView, scope, timestamp, activity, primaryButton, secondaryButton,
        deadline, progressBar, attemptRef, dialog, onSuccess
    )

    constructor(
        inProgress: BooleanRef, deadline: LongRef, messageView: TextView, scope: CoroutineScope, timestamp: Long,
        activity: AppCompatActivity, primaryButton: AppCompatButton, secondaryButton: AppCompatButton,
        progressBar: ProgressBar, input: EditText, dialog: BottomSheetDialog, onSuccess: () -> Unit,
        attemptRef: ObjectRef<String>
    ) : this(
        0, inProgress, input, messageView, scope, timestamp, activity, primaryButton, secondaryButton,
        deadline, progressBar, attemptRef, dialog, onSuccess
    )

    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                // Taps are ignored while a request is already running, or when isRequestCurrent
                // reports that this dialog's timestamp is outdated.
                if (inProgress.element || !AuthDialogs.isRequestCurrent(timestamp, activity)) {
                    return
                }
                // The tap falls inside the server's retry wait, so it is dropped without showing
                // any message.
                if (SystemClock.elapsedRealtime() < deadline.element) {
                    return
                }
                // The flag is set before launching, so a second tap during the request is rejected
                // by the check above.
                inProgress.element = true
                AuthDialogs.updateLoadingState(primaryButton, inProgress, secondaryButton, deadline, progressBar, input)
                messageView.setText(2131887832)
                scope.launch {
                    val result = RemoteRepository.requestChallenge()
                    // If the dialog became outdated while the request ran, it is only dismissed.
                    // inProgress, the deadline and the message are left untouched.
                    if (!AuthDialogs.isRequestCurrent(timestamp, activity)) {
                        dialog.dismiss()
                        return@launch
                    }
                    inProgress.element = false
                    if (result.retryAfter > 0) {
                        // retryAfter is in seconds: a value of 30 at elapsedRealtime 100000 gives
                        // a deadline of 130000 ms. elapsedRealtime keeps wall-clock changes from
                        // shifting the wait.
                        deadline.element = SystemClock.elapsedRealtime() + result.retryAfter * 1000L
                    }
                    // A verified result ends the flow at once: listeners are notified, the dialog
                    // closes and onSuccess runs, with no final loading-state update.
                    if (result.verified) {
                        AuthSession.notifyListeners()
                        dialog.dismiss()
                        onSuccess()
                        return@launch
                    }
                    if (result.ok) {
                        // The challenge id goes into the shared ref, which mode 1 later passes to
                        // googleSignInLambda.
                        attemptRef.element = result.challengeId
                        messageView.setText(2131887848)
                    } else {
                        messageView.setText(AuthDialogs.mapErrorToMessage(activity, result.error))
                    }
                    AuthDialogs.updateLoadingState(primaryButton, inProgress, secondaryButton, deadline, progressBar, input)
                }
            }
            else -> {
                if (inProgress.element || !AuthDialogs.isRequestCurrent(timestamp, activity)) {
                    return
                }
                val text = input.text.toString()
                // The result only gates the input: null shows an error before any busy state is
                // set. The raw text, not this value, is passed on.
                val idToken = text.toIntOrNull()
                if (idToken == null) {
                    messageView.setText(2131887824)
                    return
                }
                // inProgress is set here and never cleared in this class. The same ref is passed
                // on to googleSignInLambda.
                inProgress.element = true
                AuthDialogs.updateLoadingState(primaryButton, inProgress, secondaryButton, deadline, progressBar, input)
                messageView.setText(2131887827)
                scope.launch {
                    AuthDialogs.googleSignInLambda(text, attemptRef, dialog, inProgress, onSuccess, messageView, activity, timestamp, primaryButton, secondaryButton, deadline, progressBar, input)
                }
            }
        }
    }
}
