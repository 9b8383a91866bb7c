/*
 * Adapts reads from a source, and the two constructor slots swap roles by kind, so every access
 * casts them according to kind. Kind 0 runs read and close on another AdConfig between enter and
 * exit calls on an OverlayDrawable, and reports a fired timeout through timeoutException. Kind 1
 * pulls bytes from an InputStream into the tail segment of a BadgeDetails, taking at most that
 * segment's free space per call.
 */
package streams

import java.io.IOException
import java.io.InputStream
import util.ErrorUtils

// Kind 0 reads from another source under a timeout; kind 1 reads from an InputStream.
internal class AdConfig(
    val timeoutOrStream: Any,
    val kind: Int,
    val sourceOrTimeout: Any,
) : CheckContinuation {

    override fun timeout(): Clock = when (kind) {
        0 -> timeoutOrStream as OverlayDrawable
        else -> sourceOrTimeout as Clock
    }

    override fun read(sink: BadgeDetails, byteCount: Long): Long {
        when (kind) {
            0 -> {
                val source = sourceOrTimeout as AdConfig
                val timeout = timeoutOrStream as OverlayDrawable
                timeout.enter()

                val result = try {
                    try {
                        source.read(sink, byteCount)
                    } catch (e: IOException) {
                        throw if (timeout.exit()) timeout.timeoutException(e) else e
                    }
                } catch (e: Throwable) {
                    timeout.exit()
                    throw e
                }
                // A read that returned normally still fails if the timeout fired while it ran.
                if (timeout.exit()) {
                    throw timeout.timeoutException(null)
                }
                return result
            }
            else -> {
                // Zero returns before the sign check, so only a negative count throws.
                if (byteCount == 0L) return 0L
                require(byteCount >= 0L) { "byteCount < 0: $byteCount" }

                return try {
                    (sourceOrTimeout as Clock).checkDeadline()
                    val tail = sink.writableSegment(1)
                    // The request is limited to the room left in an 8192-byte segment. With
                    // tail.limit 8000 and byteCount 1000, 192 bytes are requested.
                    val maxToCopy = minOf(byteCount, (8192 - tail.limit).toLong()).toInt()
                    val bytesRead = (timeoutOrStream as InputStream).read(
                        tail.data, tail.limit, maxToCopy
                    )
                    if (bytesRead == -1) {
                        // At end of stream, a tail that received no bytes is removed from the sink
                        // and recycled, and -1 is returned.
                        if (tail.pos == tail.limit) {
                            sink.head = tail.pop()
                            ProgressSink.recycle(tail)
                        }
                        -1L
                    } else {
                        // Growing limit and size together makes the new bytes readable from the
                        // sink.
                        tail.limit += bytesRead
                        sink.size += bytesRead
                        bytesRead.toLong()
                    }
                } catch (e: AssertionError) {
                    // An AssertionError becomes an IOException only when ErrorUtils.isIoFailure
                    // accepts it. Otherwise it propagates unchanged.
                    if (ErrorUtils.isIoFailure(e)) throw IOException(e) else throw e
                }
            }
        }
    }

    override fun close() {
        when (kind) {
            0 -> {
                val source = sourceOrTimeout as AdConfig
                val timeout = timeoutOrStream as OverlayDrawable
                timeout.enter()
                try {
                    try {
                        source.close()
                    } catch (e: IOException) {
                        throw if (timeout.exit()) timeout.timeoutException(e) else e
                    }
                } catch (e: Throwable) {
                    timeout.exit()
                    throw e
                }
                if (timeout.exit()) {
                    throw timeout.timeoutException(null)
                }
            }
            else -> (timeoutOrStream as InputStream).close()
        }
    }

    override fun toString(): String = when (kind) {
        0 -> "AsyncTimeout.source($sourceOrTimeout)"
        else -> "source($timeoutOrStream)"
    }
}
