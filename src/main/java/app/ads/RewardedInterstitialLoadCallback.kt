/*
 * Handles the load result for one rewarded interstitial in a chain of networks, finishing through
 * lambdas rather than a tracker. When onAdFailedToLoad runs, it reports the error as a load failure
 * and requests index attempt + 1. When onAdLoaded runs, it checks the ad, tags it with the network
 * string, attaches a RewardedInterstitialShowCallback and calls ad.show. The per-ad AtomicBoolean
 * done and BooleanRef earnedRef are created in onAdLoaded and shared with that show callback.
 */
package app.ads

import android.app.Activity
import android.os.RemoteException
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class RewardedInterstitialLoadCallback(
    private val listener: AdEventTracker,
    private val onShown: () -> Boolean,
    private val activity: Activity,
    private val onFailed: () -> Unit,
    private val manager: AdManager,
    private val network: String,
    private val adUnit: String,
    private val onDismissed: () -> Unit,
    private val onEarned: () -> Unit,
    private val networks: List<String>,
    private val attempt: Int
) : RewardedInterstitialAdLoadCallback() {
    override fun onAdFailedToLoad(error: LoadAdError) {
        val adError = error.domain
        val errorCode = error.code
        val errorResponse = error.message
        listener.reportFailure(adError, errorCode, isLoadFailure = true)
        AdManager.logAd(
            "REWARDED-INTERSTITIAL failed code=${errorCode} msg=${errorResponse}"
        )
        // The network string is passed on as fallbackId, and it becomes the tag and the placement
        // for the next attempt.
        manager.loadRewardedInterstitial(
            activity = activity,
            networks = networks,
            index = attempt + 1,
            fallbackId = network,
            onEarned = onEarned,
            onNotEarned = onFailed,
            onDismissed = onShown,
            onShown = onDismissed,
            adUnit = adUnit
        )
    }

    override fun onAdLoaded(ad: RewardedInterstitialAd) {
        listener.reportLoad()
        // Both early exits run onFailed and end the chain instead of trying the next network.
        if (!onShown()) {
            onFailed()
            return
        }
        if (activity.isFinishing || activity.isDestroyed) {
            onFailed()
            return
        }
        // Attach the placement as custom data before showing.
        if (!network.isBlank()) {
            // The inner catch handles RemoteException only. Other throwables reach onFailure,
            // whose return leaves onAdLoaded because onFailure is inline. Only the points_rewarded unit
            // stops there; other units continue without the tag.
            runCatching {
                try {
                    ad.setServerSideVerificationOptions(ServerSideVerificationOptions.Builder().setCustomData(network).build())
                } catch (e: RemoteException) {
                    android.util.Log.w("Ads", "#007 Could not call remote method.", e)
                }
            }.onFailure {
                if (adUnit == "points_rewarded") {
                    listener.sendEvent("failed", "not_shown", "provider")
                    onFailed()
                    return
                }
            }
        }
        // Guards against retrying or finishing more than once for the same ad.
        val done = AtomicBoolean(false)
        // Stays false unless the ad.show lambda runs. The show callback reads it on close to pick
        // onEarned or onNotEarned.
        val earnedRef = Ref.BooleanRef()
        ad.fullScreenContentCallback = RewardedInterstitialShowCallback(
            listener = listener,
            onShown = onDismissed,
            closed = done,
            manager = manager,
            earnedRef = earnedRef,
            onEarned = onEarned,
            onNotEarned = onFailed,
            activity = activity,
            networks = networks,
            attempt = attempt,
            placement = network,
            onDismissed = onShown,
            adUnit = adUnit
        )
        // Stamps VipAdState.lastSyncTime with the wall-clock time just before ad.show is called.
        VipAdState.lastSyncTime = System.currentTimeMillis()
        runCatching { ad.show(activity) { earnedRef.element = true } }
            .onFailure { e ->
                listener.sendEvent("failed", "not_shown", "provider")
                AdManager.logAd("REWARDED-INTERSTITIAL show error: ${e.message}")
                // Retries only if the show callback has not already closed or retried through the
                // same flag.
                if (done.compareAndSet(false, true)) {
                    manager.loadRewardedInterstitial(
                        activity = activity,
                        networks = networks,
                        index = attempt + 1,
                        fallbackId = network,
                        onEarned = onEarned,
                        onNotEarned = onFailed,
                        onDismissed = onShown,
                        onShown = onDismissed,
                        adUnit = adUnit
                    )
                }
            }
    }
}
