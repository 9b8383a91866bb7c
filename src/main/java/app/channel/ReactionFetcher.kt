/*
 * Fetches reaction state for a content item, choosing the channel or match endpoint by kind. Any
 * thrown exception becomes null.
 */
package app.channel

import com.garvenix.orgs.data.remote.RemoteRepository as RemoteApi
import com.garvenix.orgs.data.remote.Repo

internal suspend fun ReactionBarController.fetchReaction(
    expectedContentId: String,
    expectedToken: String,
    expectedGeneration: Long,
): Repo.ReactionResult? {
    // Only kind "channel" uses fetchChannelReaction; every other kind goes to sendMatchReaction.
    val isChannel = kind == "channel"
    return runCatching {
        if (isChannel) {
            RemoteApi.fetchChannelReaction(expectedContentId, expectedToken, expectedGeneration)
        } else {
            RemoteApi.sendMatchReaction(expectedContentId, expectedToken, expectedGeneration)
        }
    }.getOrNull()
}
