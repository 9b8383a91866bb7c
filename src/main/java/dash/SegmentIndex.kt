package dash

import dashmanifest.SegmentUri

/**
 * The segments of one representation: their numbers, times, durations and addresses, in
 * microseconds, against the period's duration.
 */
interface SegmentIndex {
    /** Whether the segments are listed explicitly rather than computed from a template. */
    fun isEnabled(): Boolean
    /** The first segment's number. */
    fun getPosition(): Long
    /** The segment number that holds the given time. */
    fun getDelay(a: Long, b: Long): Long
    /** The start time of a segment. */
    fun getTimestamp(a: Long): Long
    /** The duration of a segment. */
    fun clampPosition(a: Long, b: Long): Long
    /** The address of a segment. */
    fun getBuffer(typeTrack: Long): SegmentUri
    /** The first segment that is available now. */
    fun getCurrentOffset(a: Long, b: Long): Long
    /** How many segments the period holds. */
    fun getScaledTimeUs(timeUs: Long): Long
    /** How many segments are available now. */
    fun adjustPosition(a: Long, b: Long): Long
    /** When the next segment becomes available. */
    fun getUnsetTimestamp(min: Long, max: Long): Long
}
