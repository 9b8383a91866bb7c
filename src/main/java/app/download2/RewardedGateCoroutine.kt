/*
 * Waits for a task id, then picks how the rewarded download gate is shown. While the request is
 * still current, it builds success and fallback actions over shared Ref state, plus two lambdas
 * that recheck the token before acting. A VIP state goes straight to the success action. Otherwise
 * the rewarded_interstitial fallback ads decide between the fallback action and
 * AdManager.loadRewardedInterstitial.
 */
package app.download2

import android.app.Activity
import android.os.Handler
import app.ads.AdManager
import app.ads.AdManager2
import app.ads.VipAdState
import app.databinding.SettingsBinding
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.ObjectRef

internal class RewardedGateCoroutine(
    private val requestsEnabled: BooleanRef,
    private val requestToken: Int,
    private val activeToken: IntRef,
    private val activity: Activity,
    private val scope: CoroutineScope,
    private val loading: BooleanRef,
    private val canceled: BooleanRef,
    private val resultDelivered: ObjectRef<(() -> Unit)?>,
    private val timeoutRunnable: ObjectRef<Runnable?>,
    private val showManager: BooleanRef,
    private val handler: Handler,
    private val binding: SettingsBinding,
    private val onProceed: () -> Unit
) {
    suspend fun run() {
        val taskId = DownloadDialogs.awaitWithTimeout(
            scope
        )
        // This check comes after the await because the active token can move on while suspended. A
        // stale request stops here.
        if (!requestsEnabled.element && requestToken == activeToken.element) {
            val adId: String
            // A blank id gives an empty adId; taskId "42" gives "dl_gate:42".
            if (taskId.isBlank()) {
                adId = ""
            } else {
                adId = "dl_gate:" + taskId
            }
            val showAd = ShowGateAction(
                activity,
                requestsEnabled,
                requestToken,
                activeToken,
                loading,
                canceled,
                resultDelivered,
                timeoutRunnable,
                showManager,
                handler,
                binding
            )
            val showFallback = ShowGateFallbackAction(
                activity,
                requestsEnabled,
                requestToken,
                activeToken,
                loading,
                onProceed,
                timeoutRunnable,
                showManager,
                handler,
                binding
            )
            // Handed to the ad code so it can recheck later that this request is current and the
            // activity is still alive.
            val isActive = {
                !requestsEnabled.element && requestToken == activeToken.element &&
                    !activity.isFinishing && !activity.isDestroyed
            }
            // Cancels the pending timeout only for the current request, so a stale callback cannot
            // clear a newer request's timeout.
            val cancelTimeout = {
                if (!requestsEnabled.element && requestToken == activeToken.element) {
                    DownloadDialogs.cancelPendingTimeout(
                        timeoutRunnable,
                        showManager,
                        handler,
                        binding
                    )
                }
            }
            if (isActive.invoke() && !activity.isFinishing && !activity.isDestroyed) {
                AdManager.initialize(activity)
                if (VipAdState.isVipEnabled()) {
                    showAd.invoke()
                } else {
                    val rewardedFallbackAds = AdManager2.getFallbackAds("rewarded_interstitial")
                    // With no fallback ads there is nothing to try, so the fallback action runs at
                    // once.
                    if (rewardedFallbackAds.isEmpty()) {
                        showFallback.invoke()
                    } else {
                        // Starts at index 0 of the fallback list and passes adId, both actions,
                        // both lambdas and the download_gate label.
                        AdManager.loadRewardedInterstitial(activity, rewardedFallbackAds, 0, adId, showAd, showFallback, isActive, cancelTimeout, "download_gate")
                    }
                }
            } else {
                // A stale token, or a finishing or destroyed activity, skips ads and takes the
                // fallback action.
                showFallback.invoke()
            }
        }
    }
}
