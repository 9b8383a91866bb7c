/*
 * Exposes a byte buffer as an InputStream. Kind 0 reads a BadgeDetails directly and ends when it
 * is empty. Kind 1 reads the buffer of a ViewUtils2 source, refills it with up to 8192 bytes only
 * when empty, and throws once that source is closed.
 */
package streams

import com.google.android.gms.internal.measurement.I1_2
import java.io.IOException
import java.io.InputStream

// Kind 0 reads straight from a buffer; kind 1 reads through a buffered source, refilling it as needed.
internal class AdCache(val source: Any, val kind: Int) : InputStream() {
    override fun read(): Int = when (kind) {
        0 -> {
            val buffer = source as BadgeDetails
            if (buffer.size > 0L) {
                // Masking with 255 returns bytes as values from 0 to 255, which leaves -1 free to
                // mean end of stream.
                buffer.readByte().toInt() and 255
            } else {
                -1
            }
        }
        else -> {
            val bufferedSource = source as ViewUtils2
            if (bufferedSource.closed) {
                throw IOException("closed")
            }
            val buffer = bufferedSource.buffer
            // An empty buffer is refilled once, and -1 from the underlying source ends the stream.
            if (buffer.size == 0L && bufferedSource.source.read(buffer, 8192L) == -1L) {
                -1
            } else {
                buffer.readByte().toInt() and 255
            }
        }
    }

    override fun read(
        data: ByteArray,
        offset: Int,
        byteCount: Int,
    ): Int = when (kind) {
        0 -> {
            val buffer = source as BadgeDetails
            buffer.read(data, offset, byteCount)
        }
        else -> {
            val bufferedSource = source as ViewUtils2
            if (bufferedSource.closed) {
                throw IOException("closed")
            }
            I1_2.b(data.size.toLong(), offset.toLong(), byteCount.toLong())
            val buffer = bufferedSource.buffer
            if (buffer.size == 0L && bufferedSource.source.read(buffer, 8192L) == -1L) -1 else buffer.read(data, offset, byteCount)
        }
    }

    override fun available(): Int = when (kind) {
        0 -> {
            val buffer = source as BadgeDetails
            // The Long size is capped at Int.MAX_VALUE, so a 3000000000-byte buffer reports
            // 2147483647.
            minOf(buffer.size, 2147483647L).toInt()
        }
        else -> {
            val bufferedSource = source as ViewUtils2
            if (bufferedSource.closed) {
                throw IOException("closed")
            }
            // Only bytes already buffered are counted; no refill is attempted.
            minOf(bufferedSource.buffer.size, 2147483647L).toInt()
        }
    }

    override fun close() {
        when (kind) {
            // Closing kind 0 does nothing, while kind 1 closes the wrapped source.
            0 -> {
            }
            else -> (source as ViewUtils2).close()
        }
    }

    override fun toString(): String = when (kind) {
        0 -> "${source.toString()}.inputStream()"
        else -> "${source.toString()}.inputStream()"
    }
}
