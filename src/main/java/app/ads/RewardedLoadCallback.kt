/*
 * Handles the load result for one rewarded ad in a chain of networks. When onAdFailedToLoad runs,
 * it reports the error as a load failure and asks AdManager for index attempt + 1 with the same
 * arguments. When onAdLoaded runs, it checks canShow and the activity state, tags the ad with the
 * placement, attaches a RewardedShowCallback and calls ad.show. A BooleanRef created per ad is
 * shared between that show callback and the failure path in onAdLoaded, so only one of them
 * retries or settles.
 */
package app.ads

import android.os.RemoteException
import app.rewards.RewardAttemptTracker
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions
import com.garvenix.orgs.ui.points.PointsActivity
import kotlin.jvm.internal.Ref

class RewardedLoadCallback(
    private val listener: AdEventTracker,
    private val canShow: () -> Boolean,
    private val activity: PointsActivity,
    private val fallback: RewardAttemptTracker,
    private val manager: AdManager,
    private val network: String,
    private val placement: String,
    private val adUnit: String,
    private val onFinished: () -> Unit,
    private val networks: List<String>,
    private val fallbacks: List<String>,
    private val attempt: Int,
    private val extras: List<String>
) : RewardedAdLoadCallback() {
    override fun onAdFailedToLoad(error: LoadAdError) {
        val adError = error.domain
        val errorCode = error.code
        val errorResponse = error.message
        listener.reportFailure(adError, errorCode, isLoadFailure = true)
        AdManager.logAd(
            "REWARDED failed net=${AdManager.networkOf(
                network
            )} code=${errorCode} msg=${errorResponse}"
        )
        // canShow is forwarded as onRewarded and onFinished as onClosed, the same mapping used
        // when building RewardedShowCallback below.
        manager.loadRewarded(
            activity = activity,
            networks = networks,
            fallbacks = fallbacks,
            index = attempt + 1,
            fallback = fallback,
            fallbackId = placement,
            onRewarded = canShow,
            onClosed = onFinished,
            adUnit = adUnit,
            extras = extras
        )
    }

    override fun onAdLoaded(ad: RewardedAd) {
        listener.reportLoad()
        // Both early exits cancel the tracker without trying further networks. A result that
        // arrives after canShow turns false, or after the activity is finishing or destroyed,
        // therefore ends the whole attempt.
        if (!canShow()) {
            fallback.cancel()
            return
        }
        if (activity.isFinishing || activity.isDestroyed) {
            fallback.cancel()
            return
        }
        AdManager.logAd("REWARDED loaded net=${AdManager.networkOf(network)}")
        // Attach the placement as custom data before showing.
        if (!placement.isBlank()) {
            // The inner catch handles RemoteException only. Any other throwable reaches onFailure,
            // and the return there leaves onAdLoaded because onFailure is inline. Only the points_rewarded
            // unit gives up at that point; other units ignore the failure and continue without the
            // tag.
            runCatching {
                try {
                    ad.setServerSideVerificationOptions(ServerSideVerificationOptions.Builder().setCustomData(placement).build())
                } catch (e: RemoteException) {
                    android.util.Log.w("Ads", "#007 Could not call remote method.", e)
                }
            }.onFailure {
                if (adUnit == "points_rewarded") {
                    listener.sendEvent("failed", "not_shown", "provider")
                    fallback.cancel()
                    return
                }
            }
        }
        val settled = Ref.BooleanRef()
        ad.fullScreenContentCallback = RewardedShowCallback(
            listener = listener,
            onClosed = onFinished,
            earnedRef = settled,
            fallback = fallback,
            manager = manager,
            network = network,
            activity = activity,
            networks = networks,
            fallbacks = fallbacks,
            attempt = attempt,
            placement = placement,
            onRewarded = canShow,
            adUnit = adUnit,
            extras = extras
        )
        // Stamps VipAdState.lastSyncTime with the wall-clock time just before ad.show is called.
        VipAdState.lastSyncTime = System.currentTimeMillis()
        runCatching {
            // This lambda sets fallback.earned, which RewardedShowCallback.a later reads to choose
            // between grant and cancel.
            ad.show(activity) {
                listener.reportReward()
                fallback.earned = true
            }
        }.onFailure {
            listener.sendEvent("failed", "not_shown", "provider")
            // This checks the same flag as RewardedShowCallback. If that callback already settled
            // or retried, a throw from ad.show only sends the not_shown event.
            if (!settled.element) {
                settled.element = true
                manager.loadRewarded(
                    activity = activity,
                    networks = networks,
                    fallbacks = fallbacks,
                    index = attempt + 1,
                    fallback = fallback,
                    fallbackId = placement,
                    onRewarded = canShow,
                    onClosed = onFinished,
                    adUnit = adUnit,
                    extras = extras
                )
            }
        }
    }
}
