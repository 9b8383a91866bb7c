/*
 * What the live player's time bar shows: duration, position and buffered position in
 * milliseconds, and whether it can be scrubbed.
 */
package app.channel

data class TimelineState(val duration: Long, val position: Long, val bufferedPosition: Long, val enabled: Boolean)
