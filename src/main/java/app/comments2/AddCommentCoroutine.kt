/*
 * Posts a comment, or a reply under the parent's id, returning null if the call throws.
 */
package app.comments2

import com.garvenix.orgs.data.model.Comment
import com.garvenix.orgs.data.remote.RemoteRepository

internal suspend fun addCommentCoroutine(
    postId: String,
    userName: String,
    text: String,
    parent: Comment?,
    mediaUrl: String,
    mediaType: String,
    type: String = "poster",
): Any? = runCatching {
    RemoteRepository.addCommentReturning(postId, userName, text, parent?.id, mediaUrl, mediaType, type)
}.getOrNull()
