/*
 * The points screen's offer (LambdaAction's offer kind): a rewarded interstitial from the given
 * unit ids through AdManager.loadRewardedInterstitial. onShow runs as the ad is about to show,
 * onEnd when the offer is over either way; onEarned after the reward, onClose when none is earned
 * (no fill, a failure or a close before the reward). placement tags the ad (null: "points_offer").
 */
package app.library

import app.ads.AdManager
import com.garvenix.orgs.ui.points.PointsActivity

object AdLoader {
    fun showOffer(
        activity: PointsActivity,
        units: List<*>,
        onShow: () -> Unit,
        onEnd: () -> Unit,
        onEarned: () -> Any?,
        onClose: () -> Any?,
        placement: String?,
    ) {
        AdManager.loadRewardedInterstitial(
            activity,
            units.map { it.toString() },
            0,
            placement ?: "points_offer",
            { onEarned(); Unit },
            { onEnd(); onClose(); Unit },
            { onShow(); true },
            onEnd,
            "points_rewarded",
        )
    }
}
