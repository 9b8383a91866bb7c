/*
 * What the sign-in or verify sheet that the points refresh opens (PointsLoader mode 0 signed out,
 * PointsRefreshCoroutine mode 1 login_required, mode 2 email_verification_required) runs once it
 * succeeds: the points refresh again, now that the account is signed in or verified.
 */
package app.auth

import app.reward.PointsInvoker
import app.reward.PointsResultHandler
import com.garvenix.orgs.ui.points.PointsActivity

class PointsDialogCallback(
    val activity: PointsActivity,
    val onLoadingChanged: PointsResultHandler,
    val onLoginRequired: PointsInvoker,
    val mode: Int,
) : Function0<Unit> {
    override fun invoke() {
        PointsLoader.refreshPoints(activity, onLoadingChanged, onLoginRequired)
    }
}
