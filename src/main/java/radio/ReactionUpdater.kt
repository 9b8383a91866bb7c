/*
 * Sends likeChannel with both ids; on success it stores the result as the other reaction helpers
 * do, and on failure it reloads the state with an empty second argument before refreshing the UI
 * and toasting.
 */
package radio

import app.artwork.ViewUtils
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.radio.RadioActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.library.SessionStore

suspend fun RadioActivity.reactionUpdater(channelId: String, secondId: String) {
    val liked = withContext(Dispatchers.IO) {
        runCatching { RemoteRepository.likeChannel(channelId, secondId, SessionStore.sessionGeneration) }.getOrNull()
    }
    if (isFinishing) return
    // Results for a channel that is no longer shown are ignored, including the fallback path.
    if (channel?.id != channelId) return
    if (liked != null) {
        reactionResult = liked
        RadioSession.setLiked(channelId, liked.liked)
        RadioSession.setDisliked(channelId, liked.disliked)
        updateReactionUi()
    } else {
        // Request failed: reload the current reaction state, then report the failure
        val fallback = withContext(Dispatchers.IO) {
            runCatching { RemoteRepository.likeChannel(channelId, "", SessionStore.sessionGeneration) }.getOrNull()
        }
        if (isFinishing) return
        if (channel?.id != channelId) return
        if (fallback != null) {
            reactionResult = fallback
            RadioSession.setLiked(channelId, fallback.liked)
            RadioSession.setDisliked(channelId, fallback.disliked)
        }
        // Runs even when the fallback also fails, so reactionResult and the session keep their
        // earlier values.
        updateReactionUi()
        ViewUtils.showToast(this, getString(R.string.reaction_failed))
    }
}
