/*
 * Collects one track's extracted samples in a growable byte buffer and hands each finished sample
 * to sampleOutput. sampleData appends bytes. sampleMetadata then finds the sample by its size and
 * trailing offset, rejects encrypted or malformed samples and emits it. format must come first,
 * because metadata without a stored format fails. Track type 2 goes through BoxWriter access-unit
 * extraction, which holds non-picture units until the next picture; other tracks have their
 * timestamps rebased on their first sample.
 */
package app.download

import android.os.Build
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.TrackOutput.CryptoData
import java.io.EOFException
import java.io.IOException

class SampleDownloadOutput(
    private val trackType: Int,
    private val guard: () -> Unit,
    private val formatCallback: MimeTypeValidator,
    private val sampleOutput: Function5<Int, Long, Int, ByteArray, Int, Unit>
) : TrackOutput {
    private var currentFormat: Format? = null
    private var buffer = ByteArray(64 * 1024)
    private var bufferPosition = 0
    private var pendingData = ByteArray(0)
    private var baseTimeUs: Long? = null
    private val timestampMapper = MediaTimeline(0L, "audio/mp4a-latm", Build.VERSION.SDK_INT)

    override fun sampleData(input: DataReader, maxCount: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int {
        guard()
        // Each read is capped at 64 KiB whatever maxCount allows, so callers may need to loop.
        val requested = minOf(maxCount, 64 * 1024)
        ensureCapacity(requested)
        val read = input.read(buffer, bufferPosition, requested)
        if (read < 0) {
            if (allowEndOfInput) return -1
            throw EOFException("download_gallery_incomplete")
        }
        bufferPosition += read
        return read
    }

    override fun sampleData(input: DataReader, maxCount: Int, allowEndOfInput: Boolean): Int =
        sampleData(input, maxCount, allowEndOfInput, TrackOutput.SAMPLE_DATA_PART_MAIN)

    override fun sampleData(data: ParsableByteArray, bytes: Int, flags: Int) {
        guard()
        // Any non-zero part value is refused, so only main sample data is accepted here.
        if (flags != 0) throw IOException("download_protected_media")
        ensureCapacity(bytes)
        data.readBytes(buffer, bufferPosition, bytes)
        bufferPosition += bytes
    }

    override fun sampleMetadata(time: Long, flags: Int, size: Int, offset: Int, crypto: CryptoData?) {
        guard()
        // 0x40000000 marks an encrypted sample
        if (crypto != null || flags and 0x40000000 != 0) {
            throw IOException("download_protected_media")
        }
        val format = currentFormat
        // The time check rejects media3's unset-time value. The size check makes sure both the
        // sample and its trailing offset bytes are already buffered.
        if (format == null || time == -9223372036854775807L || size <= 0 || offset < 0 || size.toLong() + offset > bufferPosition) {
            throw IOException("download_gallery_invalid_sample")
        }
        // The sample ends offset bytes before the write position. For position 1000, size 600 and
        // offset 100, start is 300, so bytes 300..900 move to 0..600 and the sample starts at
        // index 0.
        val start = bufferPosition - offset - size
        if (start > 0) buffer.copyInto(buffer, startIndex = start, endIndex = start + size)
        if (trackType == 2) {
            val accessUnit = BoxWriter.extractAccessUnit(size, format.sampleMimeType == "video/hevc", buffer)
            if (accessUnit != null) {
                val data = accessUnit.bytes
                // Held non-picture units and the new unit together may not exceed 16 MiB.
                val merged = if (pendingData.size.toLong() + data.size > 16L * 1024 * 1024) {
                    throw IOException("download_gallery_sample_too_large")
                } else if (pendingData.isEmpty()) {
                    data
                } else {
                    pendingData.copyOf(pendingData.size + data.size).also {
                        data.copyInto(it, destinationOffset = pendingData.size)
                    }
                }
                if (accessUnit.picture) {
                    // Key-frame units get bit 1 set in the flags. The merged bytes put any held
                    // non-picture units ahead of this picture.
                    sampleOutput(
                        trackType,
                        time,
                        if (accessUnit.keyFrame) flags or 1 else flags,
                        merged,
                        merged.size
                    )
                    pendingData = ByteArray(0)
                } else {
                    pendingData = merged
                }
            }
        } else {
            // The first sample's time is the base, and later times are offsets from it passed
            // through timestampMapper.
            val first = baseTimeUs ?: time.also { baseTimeUs = it }
            // The shared buffer is passed directly and is overwritten below, so the callback must
            // use the bytes before it returns.
            sampleOutput(
                trackType,
                first + timestampMapper.computeTimestamp(format.sampleRate, time - first),
                flags,
                buffer,
                size
            )
        }
        // Keep the bytes that already belong to the next sample at the start of the buffer
        if (offset > 0) {
            buffer.copyInto(
                destination = buffer,
                destinationOffset = 0,
                startIndex = bufferPosition - offset,
                endIndex = bufferPosition
            )
        }
        // In the example above, the 100 leftover bytes now sit at 0..100, and the next sample's
        // data appends after them.
        bufferPosition = offset
    }

    override fun format(format: Format) {
        // The first format is stored and given to formatCallback. A later format is accepted
        // silently only if every compared field matches, and currentFormat is never replaced.
        val previous = currentFormat
        if (previous == null) {
            currentFormat = format
            formatCallback(format)
            return
        }
        if (previous.sampleMimeType != format.sampleMimeType ||
            previous.width != format.width ||
            previous.height != format.height ||
            previous.sampleRate != format.sampleRate ||
            previous.channelCount != format.channelCount ||
            previous.frameRate != format.frameRate ||
            !previous.initializationDataEquals(format)
        ) {
            throw IOException("download_gallery_format_changed")
        }
    }

    private fun ensureCapacity(added: Int) {
        if (added < 0 || bufferPosition.toLong() + added > 16L * 1024 * 1024) {
            throw IOException("download_gallery_sample_too_large")
        }
        if (bufferPosition + added > buffer.size) {
            // The buffer grows to at least the needed size, otherwise doubling up to 16 MiB. A 64
            // KiB buffer at position 60 KiB adding 10 KiB becomes 128 KiB.
            buffer = buffer.copyOf(maxOf(bufferPosition + added, minOf(buffer.size * 2, 16 * 1024 * 1024)))
        }
    }

    override fun sampleData(data: ParsableByteArray, bytes: Int) = sampleData(data, bytes, TrackOutput.SAMPLE_DATA_PART_MAIN)
}
