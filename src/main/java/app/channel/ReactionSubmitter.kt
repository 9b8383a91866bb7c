/*
 * Submits a reaction for the controller's content under its mutex. The result is applied only if
 * the content id and session generation still match. Loading is always cleared, and a signed-in
 * user whose context changed triggers a refresh.
 */
package app.channel

import app.library.SessionStore
import com.garvenix.orgs.data.remote.Repo
import kotlinx.coroutines.sync.withLock

internal suspend fun ReactionBarController.submitReaction(
    expectedContentId: String,
    expectedGeneration: Long,
) {
    try {
        var r: Repo.ReactionResult? = null
        job.withLock {
            // A stale request is skipped without calling requestReaction, which is passed an empty
            // reaction string.
            if (!ReactionBarController.isCurrent(this, expectedContentId, expectedGeneration)) return@withLock
            r = ReactionBarController.requestReaction(this, expectedContentId, "", expectedGeneration)
        }

        if (ReactionBarController.isCurrent(this, expectedContentId, expectedGeneration) && r != null) {
            result = r
            render()
        }
    } finally {
        fetched = false
        // If the content or generation moved on mid-request, refresh reloads state for whatever is
        // now current.
        if (loggedIn && (expectedContentId != contentId || expectedGeneration != SessionStore.sessionGeneration)) {
            fetchReaction()
        }
    }
}
