/*
 * Wraps embedded comments in a successful ListResult, or else asks the remote repository for the
 * post's comments.
 */
package app.detail

import com.garvenix.orgs.data.model.Comment
import com.garvenix.orgs.data.remote.Repo.DetailPageResult
import com.garvenix.orgs.data.remote.Repo.ListResult
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.detail.DetailActivity

/**
 * Fetches comments either from provided detailResult or remote repository.
 */
internal class CommentsFetcher(
    private val detailResult: DetailPageResult?,
    private val activity: DetailActivity
) {
    suspend fun run(): ListResult<Comment> {
        // Unlike the cast and similar fetches, an exception from getComments is not caught here.
        return detailResult?.comments?.let { ListResult(ok = true, value = it) }
            ?: RemoteRepository.getComments(activity.postId)
    }
}
