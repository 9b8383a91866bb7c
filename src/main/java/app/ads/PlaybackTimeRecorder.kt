/*
 * Records one playback timestamp into the shared VipAdState, at most once per flag.
 */
package app.ads

import kotlin.jvm.internal.Ref

fun recordPlaybackTimeOnce(
    enabled: Boolean,
    alreadyRecorded: Ref.BooleanRef,
    isFirstPlayback: Boolean,
) {
    // The flag is set before recording, so later calls return at once. The append and prune both
    // run under the recentTimes lock.
    if (!enabled || alreadyRecorded.element) return
    alreadyRecorded.element = true
    val now = System.currentTimeMillis()
    synchronized(VipAdState.recentTimes) {
        VipAdState.recentTimes.addLast(now)
        VipAdState.pruneTimestamps(now)
    }
    VipAdState.lastSyncTime = System.currentTimeMillis()
    if (isFirstPlayback) {
        VipAdState.lastEventTime = System.currentTimeMillis()
    }
}

/** The recording above as the callback an interstitial's show and dismiss invoke. */
class PlaybackTimeRecorder(
    private val enabled: Boolean,
    private val alreadyRecorded: Ref.BooleanRef,
    private val isFirstPlayback: Boolean,
) : () -> Unit {
    override fun invoke() = recordPlaybackTimeOnce(enabled, alreadyRecorded, isFirstPlayback)
}
