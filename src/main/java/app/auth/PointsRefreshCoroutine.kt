/*
 * Checks points eligibility for a PointsActivity inside the job that PointsLoader launched, then
 * routes the answer. Eligible calls onLoginRequired, login_required and
 * email_verification_required open dialogs, and anything else becomes a toast. The finally block
 * removes the job from activeLoaders so that refreshPoints can start a new one.
 */
package app.auth

import androidx.lifecycle.Lifecycle
import app.artwork.ViewUtils
import app.library.SessionStore
import app.reward.PointsInvoker
import app.reward.PointsResultHandler
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.points.PointsActivity

internal suspend fun PointsLoader.pointsRefreshCoroutine(
        onLoadingChanged: PointsResultHandler,
        activity: PointsActivity,
        onLoginRequired: PointsInvoker
) {
    onLoadingChanged.invoke(true)
    try {
        // The generation is captured before the request, so a session change during the request
        // drops the result silently.
        val generation = SessionStore.sessionGeneration
        val earningStatus = RemoteRepository.checkEarningEligibility()
        // The session changed while the request was running
        if (generation != SessionStore.sessionGeneration) {
            return
        }
        // Results are also dropped unless the activity is still resumed, because they open dialogs
        // or toasts.
        if (activity.isDestroyed ||
            activity.isFinishing ||
            !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) {
            return
        }

        when {
            earningStatus.ok && earningStatus.canEarn -> onLoginRequired.invoke()
            earningStatus.reason == "login_required" ->
                AuthDialogs.showLoginDialog(activity,
                    PointsDialogCallback(activity, onLoadingChanged, onLoginRequired, 1)
                )
            earningStatus.ok && earningStatus.reason == "email_verification_required" ->
                AuthDialogs.showVerifyEmailDialog(activity,
                    PointsDialogCallback(activity, onLoadingChanged, onLoginRequired, 2)
                )
            else ->
                ViewUtils.showToast(activity, AuthDialogs.mapErrorToMessage(activity, earningStatus.reason))
        }
    } finally {
        activeLoaders.remove(activity)
        // The finally block always removes the map entry, but it skips the false loading callback
        // for a destroyed activity.
        if (!activity.isDestroyed) {
            onLoadingChanged.invoke(false)
        }
    }
}
