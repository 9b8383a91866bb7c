/*
 * The reaction counts the trailer preview dialog paints: likes and dislikes as shown (the user's
 * own reaction already counted in), the user's score, and which of the two the user has set.
 */
package app.detail

data class CommentReactionState(
    val likes: Int,
    val dislikes: Int,
    val userScore: Int,
    val isLiked: Boolean,
    val isDisliked: Boolean,
)
