package app.download

/**
 * One output track: its [plan], [target] index and [timeline], plus the clock shift and the
 * earliest original timestamp of its samples, both in microseconds.
 */
internal data class Track(
    val plan: Planned,
    val target: Int,
    val timeline: MediaTimeline,
    val clockShiftUs: Long,
    val originalFirstUs: Long,
)
