/*
 * Wraps loadComments for one post as a suspendable callable object.
 */
package app.comments2

internal class FetchCommentsRequest(
    private val communityId: String,
    private val postId: String,
) {
    suspend operator fun invoke() = loadComments(communityId, postId)
}
