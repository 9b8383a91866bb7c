/*
 * Requests a match reminder off the main thread and shows a toast chosen by the result. The toast
 * is skipped if the activity is finishing or destroyed.
 */
package app.matches.actions

import app.artwork.ViewUtils
import com.garvenix.orgs.data.model.Match
import com.garvenix.orgs.ui.matches.MatchActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ShowMatchStatusToast(activity: MatchActivity, live: Boolean, match: Match, engageKey: String) {
	val subscribed = withContext(Dispatchers.IO) { CheckEngageAvailability(match, live, engageKey) }
	if (activity.isFinishing || activity.isDestroyed) return
	// String resources: failure, live reminder, added reminder
	val messageResId = when {
		// Failure is checked first, so a failed live request still shows the failure message.
		subscribed.not() -> 2131886894
		live -> 2131886899
		else -> 2131886895
	}
	ViewUtils.showToast(activity, activity.getString(messageResId))
}
