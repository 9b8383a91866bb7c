/*
 * Waits for the comments result and passes its comments and their replies to the screen's
 * comments preview.
 */
package app.detail

import com.garvenix.orgs.data.model.Comment
import com.garvenix.orgs.data.remote.Repo.DetailPageResult
import com.garvenix.orgs.data.remote.Repo.ListResult
import com.garvenix.orgs.ui.detail.DetailActivity
import kotlinx.coroutines.Deferred

/**
 * Binds comments to the UI from a provided deferred source and optional comment count.
 */
internal class CommentsLoader(
    private val activity: DetailActivity,
    private val commentsDeferred: Deferred<ListResult<Comment>>,
    private val detailResult: DetailPageResult?
) {
    suspend fun run() {
        val commentsResult = commentsDeferred.await()
        DetailActivity.bindComments(activity, commentsResult.items, commentsResult.items.flatMap { it.replies })
    }
}
