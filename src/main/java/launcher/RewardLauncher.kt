/*
 * The name PointsActivity.startReward calls the points refresh by: PointsLoader.refreshPoints
 * checks that the account may earn, then starts the claim or asks to sign in or
 * verify.
 */
package launcher

import app.auth.PointsLoader
import app.reward.PointsInvoker
import app.reward.PointsResultHandler
import com.garvenix.orgs.ui.points.PointsActivity

object RewardLauncher {
    fun launch(activity: PointsActivity, onLoading: PointsResultHandler, start: PointsInvoker) =
        PointsLoader.refreshPoints(activity, onLoading, start)
}
