/*
 * Sends edited text for a comment, together with at most its first eight references serialized to
 * JSON with Gson. Any exception, including a failed cast of the response, becomes
 * EditCommentResult(ok = false), so callers always receive a result and never a throw.
 */
package app.comments2

import com.garvenix.orgs.data.model.Comment
import com.garvenix.orgs.data.model.CommunityReference
import com.garvenix.orgs.data.remote.JsonMapper
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.Repo

internal class EditCommentAction(
    private val comment: Comment,
    private val newText: String,
) {
    suspend operator fun invoke(): Repo.EditCommentResult =
        runCatching {
            RemoteRepository.editComment(
                comment.id,
                newText,
                comment.references.orEmpty().take(8).let { references: List<CommunityReference> -> JsonMapper.gson.toJson(references) },
            ) as Repo.EditCommentResult
        }.getOrElse { _ -> Repo.EditCommentResult(ok = false) }
}
