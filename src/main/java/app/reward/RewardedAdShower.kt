/*
 * Shows a rewarded ad for the points screen when invoked with custom data and four callbacks. It
 * fails fast through onFailure if the activity is gone or the start check refuses, then picks
 * cached ad unit ids and hands everything to AdManager.loadRewarded.
 */
package app.reward

import app.ads.AdManager
import app.ads.AdUnitConfig
import app.callbacks.RewardCallback
import app.download.ActionThunk
import app.library.SessionStore
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.adUnitCache
import com.garvenix.orgs.ui.points.PointsActivity
import java.lang.ref.WeakReference

class RewardedAdShower(
    val activityRef: WeakReference<PointsActivity>,
    val flow: PointsActivity,
) : Function5<String, Function0<Boolean>, Function0<Unit>, Function0<Unit>, Function0<Unit>, Unit> {
    override fun invoke(
        customData: String,
        onStart: Function0<Boolean>,
        onLoaded: Function0<Unit>,
        onReward: Function0<Unit>,
        onFailure: Function0<Unit>,
    ) {
        val activity = activityRef.get()
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            onFailure()
            return
        }
        val canShow = ActionThunk(activity, 16, onStart)
        // The activity state is checked again because the start check runs between the two checks.
        if (!(canShow.invoke() as Boolean) || activity.isFinishing || activity.isDestroyed) {
            onFailure()
            return
        }
        AdManager.attachActivity(activity)
        val noUnits = emptyList<AdUnitConfig>()
        // Cached ad units apply only to the current session and the same custom data.
        val cache = RemoteRepository.adUnitCache
        @Suppress("UNCHECKED_CAST")
        val units: List<AdUnitConfig> =
            if ((cache.first as Number).toLong() == SessionStore.sessionGeneration && cache.second == customData) {
                cache.third as List<AdUnitConfig>
            } else {
                noUnits
            }
        // Units of any format other than these two are dropped.
        val rewardedIds = units.filter { it.format == "rewarded" }.map { it.id }
        val rewardedInterstitialIds = units.filter { it.format == "rewarded_interstitial" }.map { it.id }
        AdManager.loadRewarded(
            activity,
            rewardedIds,
            noUnits,
            0,
            RewardCallback(onReward, onFailure),
            customData,
            canShow,
            onLoaded,
            "points_rewarded",
            rewardedInterstitialIds,
        )
    }
}
