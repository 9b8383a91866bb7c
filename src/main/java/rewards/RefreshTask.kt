/*
 * Refreshes the points screen: kind 0 is the listener the ad sources call when their state
 * changes (from any thread), kind 1 the once-a-second tick of the no-ads countdown.
 */
package rewards

import com.garvenix.orgs.ui.points.PointsActivity

class RefreshTask(
    private val activity: PointsActivity,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> activity.runOnUiThread {
                if (!activity.isDestroyed) activity.refreshUi()
            }
            else -> if (activity.isVisible) activity.refreshUi()
        }
    }
}
