/*
 * Loads a channel's comments in the background and binds them to the detail screen, or shows a
 * retry snackbar on failure. The result is used only if the screen, channel and session are still
 * the ones the load began with.
 */
package radio

import com.garvenix.orgs.ui.radio.RadioActivity
import com.garvenix.orgs.ui.radio.dataSource
import app.comments2.bindCommentsPreview
import app.databinding.DetailScreenBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.library.SessionStore
import app.ui2.clearPendingAction
import app.ui2.showDefaultSnackbar

suspend fun loadList(
    activity: RadioActivity,
    channelId: String,
    sessionId: Long
) {
    var result = withContext(Dispatchers.IO) { fetchList(channelId) }
    // Drop the result if the screen moved on to another channel or session meanwhile
    if (activity.isFinishing || activity.channel?.id != channelId || sessionId != SessionStore.sessionGeneration) return
    if (result.ok) {
        // Clears the retry action left by an earlier failed load before binding fresh comments.
        clearPendingAction(activity.binding.dataSource.root)
        val detailBinding = activity.binding.dataSource
        val list = result.items
        // Missing user name or id fall back to empty strings, so binding never receives null.
        val userName = SessionStore.sp.getString("user_name", "") ?: ""
        val prefs = SessionStore.sp
        val userId = prefs.getString("user_id", "")
        bindCommentsPreview(detailBinding, list, userName, userId ?: "", null)
    } else {
        showDefaultSnackbar(activity.binding.dataSource.root, Action(activity, 6))
    }
}
