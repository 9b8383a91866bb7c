/*
 * Routes taps on the points screen by kind: close, start earning, buy no_ads or download, and
 * otherwise ask a signed-out user to log in.
 */
package app.reward

import android.view.View
import app.auth.AuthDialogs
import app.library.SessionStore
import com.garvenix.orgs.ui.points.PointsActivity

class PointsClickListener(
    val activity: PointsActivity,
    val kind: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> { activity.finish() }
            1 -> { activity.startEarning() }
            2 -> { activity.startEarning() }
            3 -> { activity.model.purchase("no_ads") }
            4 -> { activity.model.purchase("download") }
            else -> {
                val prefs = SessionStore.sp
                val userId = prefs.getString("user_id", "")
                // A missing or empty user id counts as signed out. After login, the dialog runs
                // PointsInvoker kind 0, which calls the primary action.
                if (userId?.length ?: 0 <= 0) {
                    AuthDialogs.showLoginDialog(activity, PointsInvoker(activity, 0))
                }
            }
        }
    }
}
