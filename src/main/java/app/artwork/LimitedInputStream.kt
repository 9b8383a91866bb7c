/*
 * Counts bytes down from a fixed budget held in remaining, which read and skip share. Each call
 * asks the wrapped stream for at most remaining + 1 bytes, so a single extra byte is enough to
 * detect an overrun.
 */
package app.artwork

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream

// Fails once more than the size limit has been read or skipped
internal class LimitedInputStream(input: InputStream) : FilterInputStream(input) {
    var remaining = 8L * 1024 * 1024 // 8MB
    override fun read(): Int { val v = super.read(); if (v >= 0 && --remaining < 0) throw IOException("Artwork too large"); return v }
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        // Example: with remaining at 0 and length 4096, only one byte is requested. If it arrives,
        // remaining drops to -1 and the read fails.
        val n = `in`.read(buffer, offset, minOf(length.toLong(), remaining + 1).toInt())
        if (n > 0) {
            remaining -= n
            if (remaining < 0) throw IOException("Artwork too large")
        }
        return n
    }
    override fun skip(count: Long): Long {
        if (count <= 0) return 0
        val n = `in`.skip(minOf(count, remaining + 1))
        remaining -= n
        if (remaining < 0) throw IOException("Artwork too large")
        return n
    }
}
