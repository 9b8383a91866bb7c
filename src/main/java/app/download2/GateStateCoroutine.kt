/*
 * Waits for a task id, then lets RewardedSeriesManager decide what the download gate does for this
 * request. Every branch runs only while the captured requestToken still equals activeToken and
 * requestsEnabled is false. Cooldown only cancels the pending timeout. Show puts the views into a
 * starting, loading state and arms a 20 second reset. None hides loading and re-enables the info
 * view. Paywall hands the whole shared Ref state, plus a ContinueAfterAd step, to
 * DownloadDialogs.runUnlockAd.
 */
package app.download2

import android.app.Activity
import android.os.Handler
import app.ads.RewardedSeriesManager
import app.ads.ShowResult
import app.databinding.SettingsBinding
import app.sheet.ActionSheetDialog
import com.garvenix.orgs.R
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.ObjectRef

internal class GateStateCoroutine(
    private val requestsEnabled: BooleanRef,
    private val requestToken: Int,
    private val activeToken: IntRef,
    private val manager: RewardedSeriesManager,
    private val binding: SettingsBinding,
    private val activity: Activity,
    private val scope: CoroutineScope,
    private val timeoutRunnable: ObjectRef<Runnable?>,
    private val loading: BooleanRef,
    private val handler: Handler,
    private val canceled: ObjectRef<(() -> Unit)?>,
    private val adStarted: BooleanRef,
    private val launchedAttempt: BooleanRef,
    private val timeoutFired: BooleanRef,
    private val launchReopenFallback: BooleanRef,
    private val resetRunnable: ObjectRef<Runnable?>,
    private val playerAddress: String?,
    private val createPlayer: ActionSheetDialog,
    private val onProceed: () -> Unit
) {
    suspend fun run() {
        val taskId = DownloadDialogs.awaitWithTimeout(
            scope
        )
        // This check comes after the await because the active token may change while suspended, so
        // a stale request does nothing.
        if (!requestsEnabled.element && requestToken == activeToken.element) {
            val adId: String
            if (taskId.isBlank()) {
                adId = ""
            } else {
                // This uses the same id rule as the rewarded path: tryShow receives "dl_gate:42"
                // for taskId "42", and an empty id when taskId is blank.
                adId = "dl_gate:" + taskId
            }
            when (manager.tryShow(adId)) {
                ShowResult.SHOWN -> {
                    // Only the pending timeout is cancelled; the loading indicator and both text
                    // views are left as they are.
                    DownloadDialogs.cancelPendingTimeout(
                        timeoutRunnable,
                        loading,
                        handler,
                        binding
                    )
                }

                ShowResult.WAITING -> {
                    binding.oLogView.setText(activity.getString(R.string.download_starting))
                    binding.oInfoView.setText(activity.getString(R.string.download_starting))
                    // The earlier timeout is cancelled before the new reset replaces it in
                    // timeoutRunnable.
                    DownloadDialogs.cancelPendingTimeout(
                        timeoutRunnable,
                        loading,
                        handler,
                        binding
                    )
                    // loading is set before the indicator is shown, so other callbacks reading the
                    // shared flag see the gate as busy.
                    loading.element = true
                    DownloadDialogs.setLoadingVisible(
                        binding,
                        true
                    )
                    // Reset the gate if nothing happens within 20 seconds
                    val reset = ResetRunnable(
                        timeoutRunnable,
                        requestsEnabled,
                        loading,
                        activeToken,
                        canceled,
                        adStarted,
                        launchedAttempt,
                        timeoutFired,
                        launchReopenFallback,
                        null,
                        binding,
                        activity
                    )
                    // Storing reset in timeoutRunnable before posting it lets later calls that
                    // receive this holder find the pending reset. The handler fires it after 20000
                    // ms.
                    timeoutRunnable.element = reset
                    handler.postDelayed(
                        reset,
                        20000L
                    )
                }

                ShowResult.NONE -> {
                    DownloadDialogs.setLoadingVisible(
                        binding,
                        false
                    )
                    // The None branch undoes the loading look: the indicator is hidden and
                    // oInfoView is enabled again at alpha 1.0.
                    binding.oInfoView.isEnabled = true
                    binding.oInfoView.alpha = 1.0f
                }

                ShowResult.BUSY -> {
                    // ContinueAfterAd is built from the same Ref holders that runUnlockAd
                    // receives, so both read and write one shared request state. It is passed to
                    // runUnlockAd as the last argument.
                    val continueAfterAd = ContinueAfterAd(
                        requestsEnabled,
                        activeToken,
                        binding,
                        activity,
                        loading,
                        timeoutRunnable,
                        handler,
                        canceled,
                        adStarted,
                        launchedAttempt,
                        timeoutFired,
                        launchReopenFallback,
                        resetRunnable,
                        playerAddress,
                        createPlayer,
                        onProceed
                    )
                    DownloadDialogs.runUnlockAd(
                        requestsEnabled,
                        timeoutFired,
                        launchReopenFallback,
                        activeToken,
                        binding,
                        activity,
                        scope,
                        adStarted,
                        launchedAttempt,
                        loading,
                        timeoutRunnable,
                        handler,
                        canceled,
                        resetRunnable,
                        playerAddress,
                        createPlayer,
                        onProceed,
                        continueAfterAd
                    )
                }
            }
        }
    }
}
