/*
 * The comment action LambdaAction kind 1 launches once per comment id: the viewer's like of the
 * comment (RemoteRepository.reactToComment). An answer without the comment runs rollback and says
 * so; roll runs however the request ends (it frees the id for another try). completion is the
 * suspend block's continuation slot, null when the block is built for launch.
 */
package app.requests

import app.artwork.ViewUtils
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.detail.DetailActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

class CommentRequest(
    private val activity: DetailActivity,
    private val rollback: () -> Any?,
    private val roll: () -> Any?,
    private val commentId: String,
    private val completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            if (RemoteRepository.reactToComment(commentId, "like").value == null) {
                rollback()
                ViewUtils.showToast(activity, activity.getString(R.string.comment_react_failed_not_saved))
            }
        } finally {
            roll()
        }
    }
}
