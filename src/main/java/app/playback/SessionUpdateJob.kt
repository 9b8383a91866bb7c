/*
 * Coroutine body that sends a command to the DLNA renderer off the main thread, then updates the
 * activity's playing flag, position tracker and play/pause button. Any failure other than
 * cancellation becomes a short toast.
 */
package app.playback

import app.cast.DlnaRenderer
import app.cast.UpnpClient
import com.garvenix.orgs.ui.player.PlayerActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SessionUpdateJob(
    private val activity: PlayerActivity,
    private val session: DlnaRenderer,
    private val command: String,
    private val arguments: Map<String?, Any?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            withContext(Dispatchers.IO) {
                UpnpClient.invokeAction(session, command, arguments.entries.associate { (name, value) -> name.orEmpty() to value.toString() })
            }
            // The activity may have switched renderers while the IO call ran, so results for a
            // replaced session are dropped.
            if (activity.playbackSession !== session) {
                return
            }
            // Play sets the flag, Pause or Stop clear it, and any other command leaves it as it
            // was.
            if (command.equals("Play")) {
                activity.isPipEnabled = true
            }
            if (command.equals("Pause") || command.equals("Stop")) {
                activity.isPipEnabled = false
            }
            val tracker = activity.castPositionTracker
            val position = activity.castPositionMs
            // The same flag then serves as the tracker's playing state.
            val playing = activity.isPipEnabled
            if (tracker.enabled) {
                tracker.position = position.coerceAtLeast(0L)
                tracker.playing = playing
            }
            activity.updatePlayPauseButton()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            activity.toastShort(activity.getString(2131886271))
        }
    }
}
