/*
 * Reports one app-open ad to an optional listener and to SessionTracker. It runs onFinished from
 * both a and c, so the caller is notified however the ad ends.
 */
package app.ads

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import java.util.concurrent.atomic.AtomicBoolean

class AppOpenCallback(
    private val isShowing: AtomicBoolean,
    private val isLoading: AtomicBoolean,
    private val listener: AdEventTracker?,
    private val onFinished: ActionRunnable
) : FullScreenContentCallback() {
    override fun onAdShowedFullScreenContent() {
        // Acts only while isShowing is false, and only for the call that flips isLoading from
        // false to true. Further calls do nothing while isLoading stays true.
        if (!isShowing.get() && isLoading.compareAndSet(false, true)) {
            AdManager.appOpenShownAt = System.currentTimeMillis()
            VipAdState.lastSyncTime = System.currentTimeMillis()
            listener?.reportShown()
            SessionTracker.reportEligibilityOnce("app_open", DataSource.APP_OPEN_READY)
        }
    }

    override fun onAdDismissedFullScreenContent() {
        listener?.dismiss()
        onFinished.invoke()
    }

    override fun onAdFailedToShowFullScreenContent(error: AdError) {
        listener?.reportFailure(error.domain, error.code, isLoadFailure = false)
        SessionTracker.reportEligibilityOnce("app_open", DataSource.APP_OPEN_FAILED)
        onFinished.invoke()
    }
}
