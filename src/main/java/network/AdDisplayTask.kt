/*
 * A cached interstitial's show (AdLoadCallback kind 0): once AdRequestCache.show hands it the
 * event, the ad its load kept shows over the load's activity; its close proceeds the event
 * (AdCallbackAction kind 0), a failed show or a load or activity gone meanwhile cancels it (kind 2).
 */
package network

import app.ads.Ad
import app.ads.AdCallbackAction
import app.ads.AdEventCallback
import app.ads.AdEventCallback2
import app.ads.AdEventTracker
import app.ads.AdManager
import app.playback.AdEvent as ShowEvents
import events.AdEvent
import java.lang.ref.WeakReference

class AdDisplayTask(
    val task: WeakReference<AdManager.RewardSuccessTask>,
    val ad: Ad,
    val tracker: AdEventTracker,
) : AdEventCallback {
    override fun onEvent(adEvent: AdEvent) {
        val load = task.get()
        val activity = load?.activity()
        val loaded = load?.loaded
        if (activity == null || loaded == null) {
            AdCallbackAction(adEvent, 2).invoke()
            return
        }
        loaded.setFullScreenContentCallback(AdEventCallback2(tracker, object : ShowEvents {
            override fun onAdOpened() = adEvent.open()
            override fun onAdFailed() { AdCallbackAction(adEvent, 2).invoke() }
            override fun onAdClosed() { AdCallbackAction(adEvent, 0).invoke() }
        }, 0))
        loaded.show(activity)
    }
}
