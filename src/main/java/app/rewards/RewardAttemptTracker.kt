/*
 * One rewarded-ad attempt of the points screen: earned is set when the ad network grants the
 * reward, and the attempt ends once, either with grant (onReward) or with cancel (onFailure).
 */
package app.rewards

class RewardAttemptTracker(
    private val onReward: () -> Unit,
    private val onFailure: () -> Unit,
) {
    @Volatile
    var earned: Boolean = false

    private var settled = false

    fun grant() {
        if (settle()) onReward()
    }

    fun cancel() {
        if (settle()) onFailure()
    }

    @Synchronized
    private fun settle(): Boolean {
        if (settled) return false
        settled = true
        return true
    }
}
