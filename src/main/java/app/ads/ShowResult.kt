/*
 * What RewardedSeriesManager.tryShow did: SHOWN started a rewarded ad, WAITING started or joined
 * a load and shows once an ad is ready, BUSY means an ad is on screen, NONE that nothing can be
 * shown (ads off, no units, or the screen is gone).
 */
package app.ads

enum class ShowResult {
    NONE,
    BUSY,
    WAITING,
    SHOWN,
}
