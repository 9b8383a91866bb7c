/*
 * Hands an in-memory buffer's bytes, up to its limit, to the platform's media readers, which read
 * at absolute positions.
 */
package decoder

import android.media.MediaDataSource
import java.nio.ByteBuffer

/** Media bytes held in memory, read through the platform's data source interface. */
class ByteBufferSource(private val buffer: ByteBuffer) : MediaDataSource() {
    override fun readAt(position: Long, data: ByteArray, offset: Int, size: Int): Int {
        if (position >= buffer.limit()) return -1
        // A duplicate moves its own position, so the shared buffer's position never changes
        // between reads.
        val view = buffer.duplicate()
        view.position(position.toInt())
        // With limit 100, position 90 and size 32, ten bytes are copied and 10 returned.
        val count = minOf(size, view.remaining())
        view.get(data, offset, count)
        return count
    }

    override fun getSize(): Long = buffer.limit().toLong()

    override fun close() {}
}
