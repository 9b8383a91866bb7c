/*
 * Starts at most one points refresh per PointsActivity. A user with a stored user_id gets a
 * lifecycle-scoped coroutine tracked in activeLoaders; anyone else gets the login dialog with
 * callback mode 0.
 */
package app.auth

import androidx.lifecycle.lifecycleScope
import app.library.SessionStore
import app.reward.PointsInvoker
import app.reward.PointsResultHandler
import com.garvenix.orgs.ui.points.PointsActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.WeakHashMap

object PointsLoader {
    @JvmField
    val activeLoaders = WeakHashMap<PointsActivity, Job>()

    @JvmStatic
    fun refreshPoints(
            activity: PointsActivity,
            onLoadingChanged: PointsResultHandler,
            onLoginRequired: PointsInvoker,
    ) {
        if (activity.isDestroyed || activity.isFinishing) return
        // A request made while the previous job is still active is ignored.
        if (activeLoaders[activity]?.isActive == true) return

        if (SessionStore.sp.getString("user_id", "").orEmpty().isNotEmpty()) {
            activeLoaders[activity] =
                    activity.lifecycleScope.launch {
                        pointsRefreshCoroutine(onLoadingChanged, activity, onLoginRequired)
                    }
            return
        }

        // Not logged in — show login dialog
        AuthDialogs.showLoginDialog(activity,
                PointsDialogCallback(activity, onLoadingChanged, onLoginRequired, 0)
        )
    }
}
