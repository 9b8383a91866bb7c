/*
 * Polls about once a second, after a one-second head start, and fails the controller with error
 * 408 when isStalled reports no progress. Every poll first checks that token still equals
 * lastBufferLogPosition and the looper is not released, so a newer watch or a release ends this
 * loop. Sampling restarts whenever u0() is false or the listener is missing or inactive, so
 * isStalled always compares against a fresh baseline.
 */
package app.playback

import android.os.SystemClock
import app.update.StallSampleState
import kotlinx.coroutines.delay

internal suspend fun StreamController.watchForStall2(token: Long, brightnessCoordinator: RuleHttpClient) {
    val baseline = StallSampleState()
    var sampling = false
    if (token != this.lastBufferLogPosition || this.playbackLooper.released) {
        return
    }
    delay(1_000)
    while (true) {
        if (token != this.lastBufferLogPosition || this.playbackLooper.released) {
            return
        }
        // When this combined condition holds, the loop returns for good rather than waiting.
        if ((player as E0.j_2).A0() &&
                (player as M0.E_2).e1() > 0L &&
                !(player as M0.E_2).y0().a(2) &&
                (player as M0.E_2).y0().a(1)) {
            return
        }
        if ((player as M0.E_2).u0()) {
            val audioScope = this.listener
            if (audioScope != null && audioScope.isActive()) {
                val frameBlockSize = SystemClock.elapsedRealtime()
                if (!sampling) {
                    // First sample after (re)starting: record the baseline.
                    val position = (player as M0.E_2).t0()
                    val bytes = brightnessCoordinator.bytesTransferred.get()
                    baseline.lastSample = frameBlockSize
                    baseline.lastElapsed = frameBlockSize
                    baseline.lastPosition = position
                    baseline.lastBytes = bytes
                    sampling = true
                } else if (baseline.isStalled(frameBlockSize, (player as M0.E_2).t0(), brightnessCoordinator.bytesTransferred.get())) {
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
        if (token != this.lastBufferLogPosition || this.playbackLooper.released) {
            return
        }
        delay(1_000)
    }
}
