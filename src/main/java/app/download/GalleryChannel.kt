/*
 * Wraps a FileChannel with its own byte cursor for positional reads and writes, advancing the
 * cursor by exactly what was transferred. An 8-byte buffer stages integer writes and buffered
 * reads, and failures raise IOException with a reason code.
 */
package app.download

import java.io.IOException
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

class GalleryChannel(val channel: FileChannel) {
    val buffer: ByteBuffer = ByteBuffer.allocate(8)
    /**
     * Kept apart from the channel's own position, since every read and write passes it explicitly.
     */
    var position = 0L

    fun readFully(length: Int, bytes: ByteArray) {
        val target = ByteBuffer.wrap(bytes, 0, length)
        while (target.hasRemaining()) {
            val read = channel.read(target, position)
            // Zero or end-of-stream (-1) before the range is filled means the file is shorter than
            // expected.
            if (read <= 0) throw IOException("download_gallery_incomplete")
            position += read.toLong()
        }
    }

    fun fillBuffer() {
        // Reads up to the buffer's limit, then flips it for reading, so the caller sets the limit
        // beforehand.
        while (buffer.hasRemaining()) {
            val read = channel.read(buffer, position)
            if (read <= 0) throw IOException("download_gallery_incomplete")
            position += read.toLong()
        }
        (buffer as Buffer).flip()
    }

    fun seek(offset: Long) {
        if (offset < 0L) throw IOException("download_gallery_invalid_media")
        position = offset
    }

    fun writeFully(length: Int, bytes: ByteArray) {
        val source = ByteBuffer.wrap(bytes, 0, length)
        while (source.hasRemaining()) {
            val written = channel.write(source, position)
            if (written <= 0) throw IOException("download_gallery_storage_failed")
            position += written.toLong()
        }
    }

    /**
     * Writes 4 bytes big-endian, the ByteBuffer default: 0x01020304 becomes 01 02 03 04 and the
     * cursor moves by 4.
     */
    fun writeInt(value: Int) {
        (buffer as Buffer).clear()
        buffer.putInt(value)
        (buffer as Buffer).flip()
        flushBuffer()
    }

    fun flushBuffer() {
        while (buffer.hasRemaining()) {
            val written = channel.write(buffer, position)
            if (written <= 0) throw IOException("download_gallery_storage_failed")
            position += written.toLong()
        }
    }
}
