/*
 * Shows a countdown on the primary button while an authentication dialog's request stays current,
 * then dismisses the dialog. The shared deadline is read on every tick, so a new deadline set
 * elsewhere shows up within a second.
 */
package app.auth

import android.os.SystemClock
import android.widget.EditText
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.LongRef
import kotlinx.coroutines.delay

suspend fun countdownCoroutine(deadline: LongRef, primaryButton: AppCompatButton, activity: AppCompatActivity, dialog: BottomSheetDialog, timestamp: Long, secondaryButton: AppCompatButton, inProgress: BooleanRef, progressBar: ProgressBar, input: EditText) {
    // Refresh the remaining wait once a second until the request is no longer current.
    while (AuthDialogs.isRequestCurrent(timestamp, activity)) {
        // Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2. A deadline well
        // in the past gives a negative value, which is clamped to 0.
        val remainingSeconds = SystemClock.elapsedRealtime().let { now -> (deadline.element - now + 999L) / 1000L }.coerceAtLeast(0L)
        primaryButton.text = if (remainingSeconds > 0) {
            activity.getString(2131887851, remainingSeconds)
        } else {
            activity.getString(2131887825)
        }
        AuthDialogs.updateLoadingState(secondaryButton, inProgress, primaryButton, deadline, progressBar, input)
        // delay is cancellable, so cancelling the calling coroutine ends the loop without reaching
        // dismiss.
        delay(1000L)
    }
    dialog.dismiss()
}
