/*
 * Describes one timed cue: its id, trigger time and notice lead time.
 */
package app.ads

data class Cue(
    val id: String,
    val triggerMs: Long,
    /** Active-playback cues are exempt from the cue cutoff and from being dismissed when skipped past. */
    val activePlayback: Boolean,
    val noticeMs: Long,
)
