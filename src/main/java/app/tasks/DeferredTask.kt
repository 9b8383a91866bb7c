package app.tasks

import app.ads.AdManager

/**
 * A follow-up task posted by kind alone. Kind 18: the ads start task's follow-up, posted on the
 * main handler once MobileAds.initialize was called; loading goes on from here, starting with the
 * ad config refresh.
 */
class DeferredTask(private val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            18 -> if (AdManager.adsEnabled) AdManager.preload()
        }
    }
}
