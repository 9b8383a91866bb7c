/*
 * Writes each demuxed sample to the MediaMuxer at a timestamp spread evenly across its track's
 * TimestampRange, and can also log its rebased time into a per-track buffer. Each call uses up one
 * slot of the range. TrackState supplies the muxer track index and the format used in error
 * messages.
 */
package app.download

import android.media.MediaCodec
import android.media.MediaMuxer
import java.io.IOException
import java.nio.ByteBuffer

internal class SampleWriter(
    private val timing: Period,
    private val trackTimelines: LinkedHashMap<Int, MediaTimeline>,
    private val trackSamples: LinkedHashMap<Int, TimestampRange>,
    private val bufferInfo: MediaCodec.BufferInfo,
    private val muxer: MediaMuxer,
    private val state: TrackState,
    private val pendingBuffers: HashMap<Int, IndexedLongArray>,
) : (Int, Long, Int, ByteArray, Int) -> Unit {
    override fun invoke(id: Int, time: Long, flags: Int, data: ByteArray, size: Int) {
        val normalized = time - timing.minimum
        trackTimelines.getValue(id).recordTimestamp(normalized)
        val timestamp = trackSamples.getValue(id)
        // offset counts the samples already written, so reaching count means the range is used up.
        if (timestamp.offset >= timestamp.count) throw IOException("download_gallery_invalid_sample")
        val sampleIndex = timestamp.offset
        timestamp.offset++
        // Spreads the samples evenly from start to end without overflowing the multiplication
        val sampleTime = when (timestamp.count) {
            // With start 0, end 10 and count 4 the step is 10 / 3 = 3 with remainder 1, giving
            // times 0, 3, 6 and 10, so the last sample lands exactly on end.
            1L -> timestamp.start
            else -> timestamp.start +
                (timestamp.end - timestamp.start) / (timestamp.count - 1L) * sampleIndex +
                (timestamp.end - timestamp.start) % (timestamp.count - 1L) * sampleIndex /
                (timestamp.count - 1L)
        }
        // Bit 1 of the demuxer flags marks a key frame for the muxer.
        bufferInfo.set(0, size, sampleTime, if ((flags and 1) != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
        try {
            muxer.writeSampleData(state.trackIndexes.getValue(id), ByteBuffer.wrap(data, 0, size), bufferInfo)
        } catch (error: Exception) {
            val format = state.formats.getValue(id)
            // The failure message names the track from its format fields, each clamped to a fixed
            // range before formatting.
            val trackName = format.sampleMimeType
                ?.let { mimeType ->
                    val width = format.width.coerceIn(0, 65535)
                    val height = format.height.coerceIn(0, 65535)
                    val bitrate = format.sampleRate.coerceIn(0, 384_000)
                    val channels = format.channelCount.coerceIn(0, 32)
                    when (mimeType) {
                        "video/avc" -> "avc_${width}x$height"
                        "video/hevc" -> "hevc_${width}x$height"
                        else -> "aac_${bitrate}x$channels"
                    }
                }
                ?: format.sampleRate.coerceIn(0, 384_000).let { bitrate ->
                    "aac_${bitrate}x${format.channelCount.coerceIn(0, 32)}"
                }
            throw IOException("download_gallery_mux_sample_$trackName", error)
        }
        pendingBuffers[id]?.let { droppedLog ->
            val timestampNormalized = normalized + timing.start
            // A full log means more samples arrived than it was sized for. The log holds the time
            // rebased by timing.start, not the spread sampleTime.
            if (droppedLog.index == droppedLog.values.size) throw IOException("download_gallery_incomplete")
            droppedLog.values[droppedLog.index++] = timestampNormalized
        }
    }
}
