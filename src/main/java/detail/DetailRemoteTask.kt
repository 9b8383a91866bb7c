/*
 * Sends one of the detail screen's actions for the post to the server: "like", "dislike" or
 * "mylist" (kept in LibraryStorage). The answer becomes the screen's state; a failed call leaves it
 * and says so.
 */
package detail

import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.detail.DetailActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import app.artwork.ViewUtils
import app.detail.FavoriteToggleTask
import app.library.LibraryStorage
import app.library.SessionStore

class DetailRemoteTask(
    private val activity: DetailActivity,
    private val action: String,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val postId = activity.postId
        if (action == "mylist") {
            // My list lives in LibraryStorage, the store MyListActivity reads: signed in, the
            // server's answer is brought into it (FavoriteToggleTask); signed out, it is toggled
            // there alone, as the first commit's favourite button (app.detail kind 8) does.
            val item = activity.post ?: return
            if (SessionStore.sp.getString("user_id", "").orEmpty().isNotEmpty()) {
                FavoriteToggleTask(item, activity).run()
            } else {
                val nowSaved = LibraryStorage.toggleSavedItem(item)
                activity.refreshFavoriteUi()
                ViewUtils.showToast(activity, activity.getString(if (nowSaved) 2131887033 else 2131887041))
            }
            return
        }
        val result = RemoteRepository.rateLike(postId, action)
        if (result == null) {
            DetailActivity.showSnackbar(activity, activity.getString(R.string.error))
            return
        }
        activity.loadedLike = result.liked
        activity.loadedDislike = result.disliked
        // The shown counts add the user's own reaction back, as renderPost does.
        activity.baseLikes = (result.likes - (if (result.liked) 1 else 0)).coerceAtLeast(0)
        activity.baseDislikes = (result.dislikes - (if (result.disliked) 1 else 0)).coerceAtLeast(0)
        activity.saveReactionState()
        activity.refreshReactionUi()
    }
}
