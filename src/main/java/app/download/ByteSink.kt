/*
 * Random-access view of a file channel through which the sample-table rewriters (SizedBlock,
 * EncodeBlock, SampleTimeMapper) read the old box entries and write the new ones: big-endian ints
 * at the current position, the position itself, and reads at an absolute position.
 */
package app.download

import java.io.EOFException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

class ByteSink(val channel: FileChannel) {
    private val scratch = ByteBuffer.allocate(4)

    /** The position the next write goes to. */
    val offset: Long get() = channel.position()

    fun seek(position: Long) {
        channel.position(position)
    }

    fun writeInt(value: Int) {
        scratch.clear()
        scratch.putInt(value).flip()
        while (scratch.hasRemaining()) channel.write(scratch)
    }

    /** Writes the first length bytes of bytes at the current position. */
    fun write(bytes: ByteArray, length: Int) {
        val buffer = ByteBuffer.wrap(bytes, 0, length)
        while (buffer.hasRemaining()) channel.write(buffer)
    }

    /** Fills the first length bytes of bytes from [position]; the current position does not move. */
    fun read(position: Long, bytes: ByteArray, length: Int) {
        val buffer = ByteBuffer.wrap(bytes, 0, length)
        var at = position
        while (buffer.hasRemaining()) {
            val read = channel.read(buffer, at)
            if (read < 0) throw EOFException("download_gallery_incomplete")
            at += read
        }
    }

    /** The big-endian int at [position]; the current position does not move. */
    fun readInt(position: Long): Int {
        scratch.clear()
        var at = position
        while (scratch.hasRemaining()) {
            val read = channel.read(scratch, at)
            if (read < 0) throw EOFException("download_gallery_incomplete")
            at += read
        }
        scratch.flip()
        return scratch.int
    }
}
