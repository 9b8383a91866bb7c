/*
 * A value holder grouping one slot's id, timings, playback flag and ad.
 */
package app.ads

data class PlayerSlot(
    val id: String,
    val delayMs: Long,
    val activePlayback: Boolean,
    val noticeMs: Long,
    val row: Ad,
    val preloadMs: Long,
)
