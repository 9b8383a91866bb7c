/*
 * Fetches a channel's reaction state with an empty second argument and, while that channel is
 * still shown, stores it and refreshes the reaction UI.
 */
package radio

import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.radio.RadioActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.library.SessionStore

suspend fun RadioActivity.applyReaction(channelId: String) {
    val liked = withContext(Dispatchers.IO) {
        runCatching { RemoteRepository.likeChannel(channelId, "", SessionStore.sessionGeneration) }.getOrNull()
    }
    if (isFinishing) return
    // A result that arrives after the user has switched channels is dropped.
    if (channel?.id == channelId && liked != null) {
        reactionResult = liked
        RadioSession.setLiked(channelId, liked.liked)
        RadioSession.setDisliked(channelId, liked.disliked)
        updateReactionUi()
    }
}
