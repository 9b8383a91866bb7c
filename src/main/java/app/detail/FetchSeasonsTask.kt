/*
 * Returns the comments for the activity's current post; the caller picks the thread.
 */
package app.detail

import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.detail.DetailActivity

class FetchSeasonsTask(
    private val activity: DetailActivity
) {
    public suspend fun run() = RemoteRepository.getComments(activity.postId)
}
