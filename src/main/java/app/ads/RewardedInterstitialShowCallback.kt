/*
 * Finishes one rewarded interstitial. e reports shown and runs onShown; a reports dismissal and
 * runs onEarned or onNotEarned; c reports the error and loads the next network. The AtomicBoolean
 * closed is shared with RewardedInterstitialLoadCallback, and compareAndSet lets only the first of
 * a, c or that class's failure path act.
 */
package app.ads

import android.app.Activity
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class RewardedInterstitialShowCallback(
    private val listener: AdEventTracker,
    private val onShown: () -> Unit,
    private val closed: AtomicBoolean,
    private val manager: AdManager,
    private val earnedRef: Ref.BooleanRef,
    private val onEarned: () -> Unit,
    private val onNotEarned: () -> Unit,
    private val activity: Activity,
    private val networks: List<String>,
    private val attempt: Int,
    private val placement: String,
    private val onDismissed: () -> Boolean,
    private val adUnit: String
) : com.google.android.gms.ads.FullScreenContentCallback() {
    override fun onAdShowedFullScreenContent() {
        listener.reportShown()
        onShown()
    }

    override fun onAdDismissedFullScreenContent() {
        // earnedRef is set only by the lambda that the load callback passes to ad.b. If that
        // lambda never ran, a falls through to onNotEarned.
        if (!closed.compareAndSet(false, true)) return
        listener.dismiss()
        AdManager.logAd("REWARDED-INTERSTITIAL dismissed earned=${earnedRef.element}")
        (if (earnedRef.element) onEarned else onNotEarned).invoke()
    }

    override fun onAdFailedToShowFullScreenContent(error: com.google.android.gms.ads.AdError) {
        val adError = error.domain
        val errorCode = error.code
        val errorResponse = error.message
        listener.reportFailure(adError, errorCode, isLoadFailure = false)
        AdManager.logAd(
            "REWARDED-INTERSTITIAL show failed code=$errorCode msg=$errorResponse"
        )
        // Skipped when a already ran, so a dismissal followed by an error never starts a second
        // load.
        if (closed.compareAndSet(false, true)) {
            manager.loadRewardedInterstitial(
                activity = activity,
                networks = networks,
                index = attempt + 1,
                fallbackId = placement,
                onEarned = onEarned,
                onNotEarned = onNotEarned,
                onDismissed = onDismissed,
                onShown = onShown,
                adUnit = adUnit
            )
        }
    }
}
