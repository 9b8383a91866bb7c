/*
 * Handles clicks on PlayerActivity controls by the action code fixed at construction. 0 resets
 * state. 1 hides the season text, sets isAdShown and applies seekTargetMs. 2 stops playback. 3 and
 * 4 seek by -10000 and 10000. 5 and 6 play the previous or next episode, and any other code cycles
 * orientation.
 */
package app.playback

import android.view.View
import androidx.lifecycle.lifecycleScope
import app.cast.CastSessionHelper
import com.garvenix.orgs.ui.player.PlayerActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.artwork.ViewUtils

class PlayerClickListener(
    private val activity: PlayerActivity,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        val activity = activity
        when (action) {
            0 -> {
                activity.resetState()
            }
            1 -> {
                val binding = activity.binding
                ViewUtils.setVisible(binding.seasonText, false)
                activity.isAdShown = true
                val seekTarget = activity.seekTargetMs
                // A target of zero or less, or a null player, skips the call.
                if (seekTarget > 0L) {
                    val player = activity.player
                    if (player != null) {
                        player.seekTo(seekTarget)
                    }
                }
            }
            2 -> {
                val session = activity.playbackSession
                if (session != null) {
                    // StopCoroutine runs on the IO dispatcher in the activity's lifecycle scope,
                    // while stopPlayback runs at once without waiting for it.
                    activity.lifecycleScope.launch(Dispatchers.IO, block = StopCoroutine(session, null) as suspend kotlinx.coroutines.CoroutineScope.() -> Unit)

                    activity.stopPlayback()
                } else {
                    // runCatching swallows any failure in the cast lookup, so stopPlayback below
                    // still runs.
                    runCatching {
                        val castContext = CastSessionHelper.cachedContext.get()
                        if (castContext != null) {
                            val sessionManager = castContext.getSessionManager()
                            if (sessionManager != null) {
                                sessionManager.endCurrentSession(true)
                            }
                        }
                    }
                    activity.stopPlayback()
                }
            }
            3 -> activity.seekBy(-10000L)
            4 -> activity.seekBy(10000L)
            5 -> activity.playAdjacentEpisode(-1)
            6 -> activity.playAdjacentEpisode(1)
            else -> {
                // Cycles through three values, so orientation 2 gives (2 + 1) % 3 = 0.
                val next = (activity.orientation + 1) % 3
                activity.setOrientation(next)
            }
        }
    }
}
