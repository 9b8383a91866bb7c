/*
 * Sends the like or dislike action for the activity's post, then copies the returned flags and
 * counts onto the activity. It saves the reactions and only then redraws the buttons.
 */
package app.detail

import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.detail.DetailActivity

class ToggleReactionTask(
    private val activity: DetailActivity,
    private val action: String
) {
    public suspend fun run() {
        val result = RemoteRepository.rateLike(activity.postId, action)
        if (result != null) {
            activity.loadedLike = result.liked
            activity.loadedDislike = result.disliked
            // Each count is the server total minus one when the user's own reaction is set, never
            // below zero. For example, 5 likes while liked gives 4, and 0 likes while liked gives
            // 0.
            activity.baseLikes = kotlin.math.max(0, result.likes - if (activity.loadedLike) 1 else 0)
            activity.baseDislikes = kotlin.math.max(0, result.dislikes - if (activity.loadedDislike) 1 else 0)
        } else {
            // With no result, the flags come only from the requested action and the counts stay as
            // they were.
            activity.loadedLike = action == "like"
            activity.loadedDislike = action == "dislike"
        }
        activity.saveReactionState()
        activity.refreshReactionUi()
    }
}
