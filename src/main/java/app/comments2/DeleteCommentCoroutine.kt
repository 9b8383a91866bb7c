/*
 * Asks the repository to delete a comment; any thrown exception yields false.
 */
package app.comments2

import com.garvenix.orgs.data.model.Comment
import com.garvenix.orgs.data.remote.RemoteRepository

internal suspend fun deleteCommentCoroutine(comment: Comment): Any = runCatching {
    RemoteRepository.deleteComment(comment.id)
}.getOrDefault(false)
