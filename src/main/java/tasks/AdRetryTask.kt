/*
 * A cached interstitial's show in landscape (AdLoadCallback's other kinds, the player's midroll):
 * once AdRequestCache.show hands it the event, the load's activity turns to the orientation it was
 * given (11, user landscape) and the ad its load kept shows; the ad's end puts the orientation
 * back and proceeds the event (AdCallbackAction kind 1) when it closed, or cancels it (kind 4).
 */
package tasks

import app.ads.Ad
import app.ads.AdCallbackAction
import app.ads.AdEventCallback
import app.ads.AdEventCallback2
import app.ads.AdEventTracker
import app.ads.AdManager
import app.playback.AdEvent as ShowEvents
import events.AdEvent
import java.lang.ref.WeakReference

class AdRetryTask(
    val task: WeakReference<AdManager.RewardSuccessTask>,
    val ad: Ad,
    val tracker: AdEventTracker,
    val orientation: Int,
) : AdEventCallback {
    override fun onEvent(adEvent: AdEvent) {
        val load = task.get()
        val activity = load?.activity()
        val loaded = load?.loaded
        if (activity == null || loaded == null) {
            AdCallbackAction(adEvent, 4).invoke()
            return
        }
        val before = activity.requestedOrientation
        activity.requestedOrientation = orientation
        loaded.setFullScreenContentCallback(AdEventCallback2(tracker, object : ShowEvents {
            override fun onAdOpened() = adEvent.open()
            override fun onAdFailed() {
                activity.requestedOrientation = before
                AdCallbackAction(adEvent, 4).invoke()
            }
            override fun onAdClosed() {
                activity.requestedOrientation = before
                AdCallbackAction(adEvent, 1).invoke()
            }
        }, 1))
        loaded.show(activity)
    }
}
