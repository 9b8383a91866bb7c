/*
 * Sends one of the detail screen's actions for the post to the server: "like", "dislike" or
 * "mylist". The answer becomes the screen's state; a failed call leaves it and says so.
 */
package detail

import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.detail.DetailActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import storage.Favorites

class DetailRemoteTask(
    private val activity: DetailActivity,
    private val action: String,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val postId = activity.postId
        if (action == "mylist") {
            val saved = RemoteRepository.toggleMyList(postId)
            if (saved == null) {
                DetailActivity.showSnackbar(activity, activity.getString(R.string.error))
                return
            }
            Favorites.set(postId, saved)
            activity.refreshFavoriteUi()
            if (saved) DetailActivity.showSnackbar(activity, activity.getString(R.string.added_to_favorites))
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
