/*
 * Checks the sample timestamps of one demuxed track. Each recorded timestamp updates the smallest,
 * largest and latest values and the count, which validateTimeline later compares with the expected
 * duration. For audio, computeTimestamp first replaces raw timestamps with positions derived from
 * the packet index and a movable time base, then records them, so recordTimestamp's ordering rules
 * cover both paths. Every failure is an IOException carrying a message key.
 */
package app.download

import java.io.IOException
import kotlin.math.abs

/** Tracks elapsed samples and validates one contiguous media timeline. */
class MediaTimeline(val durationUs: Long, val mimeType: String, val profile: Int) {
    /** Number of recorded samples. */
    var sampleCount: Long = 0

    /** Start of the synthetic audio timeline, moved forward on large gaps. */
    var timeBaseOffset: Long = 0

    /** Number of audio packets laid out so far. */
    var sampleIndex: Long = 0

    /** Packet parameter fixed by the first audio packet. */
    var frameSize: Int = 0

    /** Smallest recorded timestamp. */
    var firstTimestampUs: Long = -1

    /** Largest recorded timestamp. */
    var lastTimestampUs: Long = -1

    /** Most recently recorded timestamp. */
    var previousTimestampUs: Long = -1

    /** Validates that the recorded samples cover the expected duration. */
    @Throws(IOException::class)
    fun validateTimeline(declaredDurationUs: Long) {
        if (sampleCount == 0L) throw IOException("download_gallery_empty_media")
        // The tolerance is durationUs / 200, clamped to 500000..2000000. For example, 60000000
        // gives 300000, which is raised to 500000, and 600000000 gives 3000000, which is lowered
        // to 2000000.
        val toleranceUs = (durationUs / 200).coerceIn(500000L, 2000000L)
        // The declared value acts as a start point. It must lie between 0 and the first timestamp,
        // and the last timestamp minus it must be within tolerance of durationUs. For example,
        // with durationUs 10000000, declared 0 and last 9800000, the difference is 200000, which
        // is under 500000, so the check passes.
        if (
            durationUs <= 0 ||
            declaredDurationUs < 0 ||
            declaredDurationUs > firstTimestampUs ||
            abs(durationUs - (lastTimestampUs - declaredDurationUs)) > toleranceUs
        ) {
            throw IOException("download_gallery_incomplete_timeline")
        }
    }

    /**
     * Records one sample timestamp. Video may go backwards only when [profile] is at least 25;
     * other tracks must never go backwards.
     */
    @Throws(IOException::class)
    fun recordTimestamp(timestampUs: Long) {
        if (timestampUs < 0) throw IOException("download_gallery_timestamps_unsupported")
        val previous = previousTimestampUs
        // A backward step is judged against the immediately preceding sample only, not against the
        // largest one seen.
        if (previous >= 0 && timestampUs < previous) {
            if (mimeType.startsWith("video/") && profile < 25) {
                throw IOException("download_gallery_bframes_unsupported")
            }
            if (!mimeType.startsWith("video/")) {
                throw IOException("download_gallery_timestamps_unsupported")
            }
        }
        // A minimum is kept because video at profile 25 or above may record an earlier timestamp
        // after a later one.
        firstTimestampUs = if (firstTimestampUs < 0) timestampUs else minOf(firstTimestampUs, timestampUs)
        lastTimestampUs = maxOf(lastTimestampUs, timestampUs)
        previousTimestampUs = timestampUs
        sampleCount++
    }

    /**
     * Lays out audio packets by packet count. A forward jump of more than 1500 us keeps the raw
     * timestamp and moves the time base; a rewind of more than two packets is rejected.
     */
    @Throws(IOException::class)
    fun computeTimestamp(bytes: Int, rawTimestampUs: Long): Long {
        // A negative raw timestamp is rejected only for the first packet, while sampleIndex is
        // still 0.
        if (bytes <= 0 || bytes > 384000 || sampleIndex == 0L && rawTimestampUs < 0) {
            throw IOException("download_gallery_timestamps_unsupported")
        }
        // The first packet fixes the packet size and anchors the time base at its own raw
        // timestamp.
        if (frameSize == 0) {
            frameSize = bytes
            timeBaseOffset = rawTimestampUs
        }
        if (frameSize != bytes) throw IOException("download_gallery_format_changed")
        // For example, 4000 bytes gives 1024000000 / 4000 = 256000 per packet.
        val frameDurationUs = 1024000000L / bytes
        // Multiplying before dividing keeps precision. With 4000 bytes, index 3 and base 0, this
        // gives 768000.
        val sequentialUs = timeBaseOffset + sampleIndex * 1024000000L / bytes
        val delta = rawTimestampUs - sequentialUs
        // A rewind of more than two packet durations fails. At 4000 bytes that means a delta below
        // -512000.
        if (delta < -2 * frameDurationUs) throw IOException("download_gallery_timestamps_unsupported")
        var timestamp = rawTimestampUs
        // Moving the base by delta makes later packets count on from after the gap. Smaller or
        // backward differences snap to the sequential value instead.
        if (delta > 1500L) {
            timeBaseOffset += delta
        } else {
            timestamp = sequentialUs
        }
        if (timestamp < 0) throw IOException("download_gallery_timestamps_unsupported")
        // recordTimestamp still runs its checks here, so an audio track is rejected if a timestamp
        // goes backwards.
        recordTimestamp(timestamp)
        // The index advances only after the timestamp passes every check.
        sampleIndex++
        return timestamp
    }
}
