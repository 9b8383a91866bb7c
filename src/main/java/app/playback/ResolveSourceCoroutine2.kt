/*
 * Builds a coroutine block that resolves the given video url, or the activity's post when the url
 * is blank. Any exception is caught by runCatching.
 */
package app.playback

import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.player.PlayerActivity
import kotlinx.coroutines.CoroutineScope

internal fun resolveSourceCoroutine2(videoUrl: String, activity: PlayerActivity): suspend CoroutineScope.() -> Unit = {
    runCatching {
        if (!videoUrl.isBlank()) RemoteRepository.resolveSource(videoUrl) else RemoteRepository.resolvePostSource(activity.postId)
    }
}
