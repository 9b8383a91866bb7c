/*
 * Polls about once a second, after a one-second head start, and fails the controller with error
 * 408 when isStalled reports no progress. Every poll first checks that token still equals the
 * controller's generation and that it is not released, so a newer load or a release ends this
 * loop. Sampling restarts whenever playWhenReady is false or the listener is missing or inactive, so
 * isStalled always compares against a fresh baseline.
 */
package app.playback

import android.os.SystemClock
import androidx.media3.common.C
import app.update.StallSampleState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun StreamController.watchForStall2(token: Long, brightnessCoordinator: RuleHttpClient) {
    val baseline = StallSampleState()
    var sampling = false
    if (token != this.generation || this.released) {
        return
    }
    delay(1_000)
    while (true) {
        if (token != this.generation || this.released) {
            return
        }
        // When this combined condition holds, the loop returns for good rather than waiting.
        if (player.isPlaying &&
                player.currentPosition > 0L &&
                !player.currentTracks.containsType(C.TRACK_TYPE_VIDEO) &&
                player.currentTracks.containsType(C.TRACK_TYPE_AUDIO)) {
            return
        }
        if (player.playWhenReady) {
            val audioScope = this.listener
            if (audioScope != null && audioScope.isActive()) {
                val frameBlockSize = SystemClock.elapsedRealtime()
                if (!sampling) {
                    // First sample after (re)starting: record the baseline.
                    val position = player.bufferedPosition
                    val bytes = brightnessCoordinator.bytesTransferred.get()
                    baseline.lastSample = frameBlockSize
                    baseline.lastElapsed = frameBlockSize
                    baseline.lastPosition = position
                    baseline.lastBytes = bytes
                    sampling = true
                } else if (baseline.isStalled(frameBlockSize, player.bufferedPosition, brightnessCoordinator.bytesTransferred.get())) {
                    // Report the stall as a request timeout.
                    this.lastErrorCode = 408
                    fail(false, true)
                    return
                }
            } else {
                sampling = false
            }
        } else {
            sampling = false
        }
        // Checked again after the work so a superseded watch does not sleep another second.
        if (token != this.generation || this.released) {
            return
        }
        delay(1_000)
    }
}

/** The coroutine StreamController.loadNextSource launches to watch one load for a stall. */
class StallWatchdog(
    private val token: Long,
    private val controller: StreamController,
    private val rules: RuleHttpClient,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = controller.watchForStall2(token, rules)
}
