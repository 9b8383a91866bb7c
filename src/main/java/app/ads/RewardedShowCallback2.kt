/*
 * Settles one loaded rewarded ad. Its overrides report to the listener, and each attempt ends in
 * one of two ways: a grants or cancels through the tracker, or c asks AdManager to load the next
 * network. The BooleanRef passed as earnedRef is shared with RewardedLoadCallback. Whichever of a,
 * c or that class's own failure path sets it first is the only one that acts.
 */
package app.ads

import app.rewards.RewardAttemptTracker
import com.garvenix.orgs.ui.points.PointsActivity
import kotlin.jvm.internal.Ref

class RewardedShowCallback(
    private val listener: EventTrackingListener,
    private val onClosed: () -> Unit,
    private val earnedRef: Ref.BooleanRef,
    private val fallback: RewardAttemptTracker,
    private val manager: AdManager,
    private val network: String,
    private val activity: PointsActivity,
    private val networks: List<String>,
    private val fallbacks: List<String>,
    private val attempt: Int,
    private val placement: String,
    private val onRewarded: () -> Boolean,
    private val adUnit: String,
    private val extras: List<String>
) : w3.u_2() {
    /**
     * Runs onClosed, which RewardedLoadCallback fills with its onFinished, right after reporting
     * shown.
     */
    override fun e() {
        listener.reportShown()
        onClosed()
    }

    /**
     * earnedRef marks the attempt as settled, not earned. The grant-or-cancel choice reads
     * fallback.earned, which is set by the lambda that RewardedLoadCallback passes to ad.b.
     */
    override fun a() {
        if (!earnedRef.element) {
            earnedRef.element = true
            listener.dismiss()
            if (fallback.earned) fallback.grant() else fallback.cancel()
        }
    }

    override fun c(error: g4.l_2) {
        val adError = error.K as String
        val errorCode = error.I
        val errorResponse = error.J
        listener.reportFailure(adError, errorCode, forLoad = false)
        AdManager.logAd(
            "REWARDED show failed net=${AdManager.networkOf(
                network
            )} code=${errorCode} msg=${errorResponse}"
        )
        // Move on to the next network only once per shown ad.
        if (!earnedRef.element) {
            earnedRef.element = true
            // Index attempt + 1 selects the next entry in networks, and every other argument is
            // passed through unchanged. This is skipped if a already settled the attempt.
            manager.loadRewarded(
                activity = activity,
                networks = networks,
                fallbacks = fallbacks,
                index = attempt + 1,
                fallback = fallback,
                fallbackId = placement,
                onRewarded = onRewarded,
                onClosed = onClosed,
                adUnit = adUnit,
                extras = extras
            )
        }
    }
}
