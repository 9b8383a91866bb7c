/*
 * Consumes values pushed to the points screen. Kind 0 treats the value as the loading flag, and
 * any other kind treats it as a full PointsScreenState; both then refresh the UI.
 */
package app.reward

import app.ui2.SnackbarHelper
import com.garvenix.orgs.ui.points.PointsActivity

class PointsResultHandler(
    val activity: PointsActivity,
    val kind: Int,
) : Function1<Any?, Unit> {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                activity.loading = value as Boolean
                activity.updateUi()
            }
            else -> {
                val state = value as PointsScreenState
                activity.uiState = state
                activity.pointsState = state.points
                if (activity.pointsState.ok) {
                    SnackbarHelper.clearPendingAction(activity.b.root)
                } else if (state.error == "balance_unavailable") {
                    SnackbarHelper.showDefaultSnackbar(
                        activity.b.root,
                        PointsInvoker(activity, 2),
                    )
                }
                activity.updateUi()
            }
        }
    }
}
