/*
 * Sends the edited display name, bio and username to the remote repository, then refreshes the
 * profile screen and shows a toast for success, an expired session or any other error.
 */
package app.account

import app.artwork.ViewUtils
import app.auth.AuthSession
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.account.ProfileActivity

suspend fun profileUpdateTask(displayName: String, bio: String, username: String, activity: ProfileActivity) {
    val result = RemoteRepository.updateProfile(displayName, bio, username)
    // The pending-changes flag and status text opacity are reset before the result is checked, so
    // every outcome leaves them cleared.
    activity.hasPendingChanges = false
    activity.binding.statusText.alpha = 1.0f
    if (result.ok) {
        activity.populateFields()
        AuthSession.notifyListeners()
        ViewUtils.showToast(activity, activity.getString(R.string.profile_toast_details_updated))
    } else if (result.error == "session_expired") {
        AuthSession.signOut(activity)
        ViewUtils.showToast(activity, activity.getString(R.string.auth_session_expired))
    } else {
        ViewUtils.showToast(activity, ProfileActivity.localizeError(activity, result.error, 0))
    }
}
