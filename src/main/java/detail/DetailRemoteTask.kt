/*
 * Sends one of the detail screen's actions for the post to the server: "like", "dislike" or
 * "mylist" (kept in LibraryStorage). A like or dislike is ToggleReactionTask.
 */
package detail

import com.garvenix.orgs.ui.detail.DetailActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import app.artwork.ViewUtils
import app.detail.FavoriteToggleTask
import app.detail.ToggleReactionTask
import app.library.LibraryStorage
import app.library.SessionStore
import com.garvenix.orgs.R

class DetailRemoteTask(
    private val activity: DetailActivity,
    private val action: String,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (action == "mylist") {
            // My list lives in LibraryStorage, the store MyListActivity reads: signed in, the
            // server's answer is brought into it (FavoriteToggleTask); signed out, it is toggled
            // there alone, as the favourite button (app.detail kind 8) does.
            val item = activity.post ?: return
            if (SessionStore.sp.getString("user_id", "").orEmpty().isNotEmpty()) {
                FavoriteToggleTask(item, activity).run()
            } else {
                val nowSaved = LibraryStorage.toggleSavedItem(item)
                activity.refreshFavoriteUi()
                ViewUtils.showToast(activity, activity.getString(if (nowSaved) R.string.detail_click_listener_msg else R.string.detail_click_listener_msg_2))
            }
            return
        }
        ToggleReactionTask(activity, action).run()
    }
}
