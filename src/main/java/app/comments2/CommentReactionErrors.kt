/*
 * Why a comment reaction's request was not saved, read from the answer's status: no answer (-1) is
 * CONNECTION, 401 and 403 are SIGN_IN, 404 (the comment is gone) is COMMENT_GONE, and any other
 * refusal, or an answer without a comment, is NOT_SAVED.
 */
package app.comments2

import com.garvenix.orgs.data.model.Comment
import com.garvenix.orgs.data.remote.Repo

internal val Repo.ContentResult<Comment>.error: Repo.CommentReactionError
    get() = when (code) {
        -1 -> Repo.CommentReactionError.CONNECTION
        401, 403 -> Repo.CommentReactionError.SIGN_IN
        404 -> Repo.CommentReactionError.COMMENT_GONE
        else -> Repo.CommentReactionError.NOT_SAVED
    }
