/*
 * Consumes extracted media without keeping any bytes, and only records the MIME type, sample count
 * and earliest and latest sample times of one track in a map it shares with other outputs.
 * format must come first, because it creates the TrackStats under trackId and sampleMetadata throws
 * if none exists yet. Every read and sample call runs cancelCheck first, and any sign of DRM or
 * encryption throws an IOException.
 */
package app.download

import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.TrackOutput.CryptoData

import java.io.EOFException
import java.io.IOException
import java.util.LinkedHashMap

class DownloadTrackOutput(
    val tracks: LinkedHashMap<Int, TrackStats>,
    val trackId: Int,
    val cancelCheck: () -> Unit,
) : TrackOutput {
    /**
     * Reused scratch space: sampleData fills at most 64 KiB of it per call, and the bytes are never
     * looked at.
     */
    val buffer = ByteArray(64 * 1024)
    var currentTrack: TrackStats? = null

    override fun format(format: Format) {
        if (format.drmInitData != null || format.cryptoType != 0) throw IOException("download_protected_media")
        if (currentTrack == null) {
            // Only the first format creates stats. If trackId is already in the shared map,
            // another output has claimed it, so this one fails.
            if (tracks.containsKey(trackId)) throw IOException("download_gallery_tracks_unsupported")
            currentTrack = TrackStats(format.sampleMimeType.orEmpty()).also { tracks[trackId] = it }
        }
    }

    override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int {
        cancelCheck()
        val read = input.read(buffer, 0, minOf(buffer.size, length))
        if (read < 0 && !allowEndOfInput) throw EOFException("download_gallery_incomplete")
        return read
    }

    override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) {
        cancelCheck()
        if (sampleDataPart != TrackOutput.SAMPLE_DATA_PART_MAIN) throw IOException("download_protected_media")
        data.skipBytes(length)
    }

    override fun sampleMetadata(time: Long, flags: Int, size: Int, offset: Int, crypto: CryptoData?) {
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
