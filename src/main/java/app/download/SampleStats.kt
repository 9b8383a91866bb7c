/*
 * Holds a format with mutable sample-time counters, which start at the Long extremes and zero.
 */
package app.download

import androidx.media3.common.Format

data class SampleStats(
    val format: Format,
    var minTimeUs: Long = Long.MAX_VALUE,
    var maxTimeUs: Long = Long.MIN_VALUE,
    var sampleCount: Long = 0,
    var previousTimeUs: Long = Long.MIN_VALUE,
    var step: Long = Long.MAX_VALUE
)
