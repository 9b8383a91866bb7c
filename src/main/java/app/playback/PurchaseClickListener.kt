/*
 * The buttons of the player's no-ads offer (PlayerClickListener2 code 24) are
 * PlayerDialogClickListener, which code 24 calls by this name. Its two tasks, written from it:
 * rewardInterstitialTask (the watch button, enabled when the points cover the price) spends the
 * points on the no-ads time (NoAdsFlagCoroutine), then plays on; rewardedAdTask (the other button)
 * starts the rewarded series that earns points (RewardedPointsCoroutine).
 */
package app.playback

import com.garvenix.orgs.data.remote.Repo
import com.garvenix.orgs.ui.player.PlayerActivity
import kotlinx.coroutines.CoroutineScope

internal typealias PurchaseClickListener = PlayerDialogClickListener

internal fun rewardInterstitialTask(activity: PlayerActivity): suspend CoroutineScope.() -> Unit = {
    val result = noAdsFlagCoroutine()(this) as Repo.SpendResult
    if (!result.ok) activity.toastShort(result.error)
    activity.isPaused = false
    activity.restartPlayback()
}

@Suppress("UNCHECKED_CAST")
internal fun rewardedAdTask(activity: PlayerActivity): suspend CoroutineScope.() -> Unit =
    RewardedPointsCoroutine(activity, app.ads.AdManager.getAdsFor("points_rewarded"), null) as suspend CoroutineScope.() -> Unit
