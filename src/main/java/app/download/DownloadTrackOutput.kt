/*
 * Consumes extracted media without keeping any bytes, and only records the MIME type, sample count
 * and earliest and latest sample times of one track in a map it shares with other outputs.
 * onFormat must come first, because it creates the TrackStats under trackId and trackSample throws
 * if none exists yet. Every read and sample call runs cancelCheck first, and any sign of DRM or
 * encryption throws an IOException.
 */
package app.download

import app.extract.CryptoData
import app.extract.TrackOutput
import app.media.SampleFormat
import app.media.SampleInput
import app.media.util.ParsableBytes

import java.io.EOFException
import java.io.IOException
import java.util.LinkedHashMap

class DownloadTrackOutput(
    val tracks: LinkedHashMap<Int, TrackStats>,
    val trackId: Int,
    val cancelCheck: () -> Unit,
) : TrackOutput {
    /**
     * Reused scratch space: readInput fills at most 64 KiB of it per call, and the bytes are never
     * looked at.
     */
    val buffer = ByteArray(64 * 1024)
    var currentTrack: TrackStats? = null

    override fun onFormat(format: SampleFormat) {
        if (format.drmInitData != null || format.cryptoType != 0) throw IOException("download_protected_media")
        if (currentTrack == null) {
            // Only the first format creates stats. If trackId is already in the shared map,
            // another output has claimed it, so this one fails.
            if (tracks.containsKey(trackId)) throw IOException("download_gallery_tracks_unsupported")
            currentTrack = TrackStats(format.mimeType.orEmpty()).also { tracks[trackId] = it }
        }
    }

    override fun readInput(input: SampleInput, length: Int, allowEndOfInput: Boolean): Int {
        cancelCheck()
        val read = input.read(buffer, 0, minOf(buffer.size, length))
        if (read < 0 && !allowEndOfInput) throw EOFException("download_gallery_incomplete")
        return read
    }

    override fun appendSampleData(data: ParsableBytes, length: Int, protectionSize: Int) {
        cancelCheck()
        if (protectionSize != 0) throw IOException("download_protected_media")
        data.skip(length)
    }

    override fun trackSample(time: Long, flags: Int, size: Int, offset: Int, crypto: CryptoData?) {
        cancelCheck()
        // Flag 0x40000000 marks an encrypted sample.
        if (crypto != null || flags and 0x40000000 != 0) throw IOException("download_protected_media")
        val stats = currentTrack ?: throw IOException("download_gallery_invalid_sample")
        if (time < 0 || size <= 0) throw IOException("download_gallery_invalid_sample")
        stats.count++
        stats.first = minOf(stats.first, time)
        stats.last = maxOf(stats.last, time)
    }
}
