/*
 * Serves reads from a file descriptor through a reusable buffer window. Position, window start and
 * window length are held in Ref cells, so the code that created them shares and sees this state.
 * Each read checks for cancellation first, refills the window with pread when the position falls
 * outside it, and then copies from the window.
 */
package app.download

import android.system.Os
import java.io.FileDescriptor
import java.io.InterruptedIOException
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.LongRef

class FileDescriptorDataSource(
    private val cancelCheck: () -> Unit,
    private val position: LongRef,
    private val size: Long,
    private val bufferStart: LongRef,
    private val bufferLength: IntRef,
    private val descriptor: FileDescriptor,
    private val buffer: ByteArray) : androidx.media3.common.DataReader {

    @Throws(InterruptedIOException::class)
    override fun read(bytes: ByteArray, offset: Int, length: Int): Int {
        cancelCheck()
        if (length == 0) return 0
        // -1 signals end of input once the position reaches size.
        if (position.element >= size) return -1
        // Refill the buffer when the position lies outside the cached window
        if (position.element < bufferStart.element || position.element >= bufferStart.element + bufferLength.element) {
            bufferStart.element = position.element
            // For example, with an 8192-byte buffer, size 10000 and position 8192, the window
            // refills with 1808 bytes.
            val toRead = Math.min(
                buffer.size.toLong(),
                size - position.element).toInt()
            bufferLength.element =
                Os.pread(descriptor, buffer, 0, toRead, position.element)
            // pread returning 0 or less at this point is reported as end of input.
            if (bufferLength.element <= 0) return -1
        }
        val i = (position.element - bufferStart.element).toInt()
        // A read copies only what is left in the window, so it can return fewer bytes than
        // requested.
        val n = Math.min(length,
            bufferLength.element - i)
        System.arraycopy(buffer, i, bytes, offset, n)
        position.element += n.toLong()
        return n
    }
}
