/*
 * Adapts writes to a sink, and kind decides how wrapped is cast. Kind 0 runs each flush, close and
 * write chunk on another Action between enter and exit calls on an OverlayDrawable. A call that
 * outlives that timeout ends with the exception from timeoutException. Kind 1 drains a
 * BadgeDetails buffer into an OutputStream one segment at a time, checking the deadline before
 * each segment.
 */
package streams

import com.google.android.gms.internal.measurement.I1_2
import java.io.IOException
import java.io.OutputStream

// Kind 0 forwards to another sink under a timeout; kind 1 writes into an OutputStream.
internal class Action : AnimationRegistry {
    val kind: Int
    val timeout: OverlayDrawable
    val wrapped: Any

    constructor(stream: OutputStream, timeout: OverlayDrawable) {
        kind = 1
        wrapped = stream
        this.timeout = timeout
    }

    constructor(timeout: OverlayDrawable, sink: Action) {
        kind = 0
        this.timeout = timeout
        wrapped = sink
    }

    override fun timeout(): Clock = when (kind) {
        0 -> timeout
        else -> timeout
    }

    override fun flush() {
        when (kind) {
            0 -> {
                val sink = wrapped as Action
                // Every enter is matched by an exit on each path, and a true result from exit is
                // treated as the timeout having fired.
                timeout.enter()
                try {
                    try {
                        sink.flush()
                    } catch (e: IOException) {
                        // When the timeout has fired, an IOException is rethrown wrapped by
                        // timeoutException, with the original passed as its argument.
                        throw if (timeout.exit()) timeout.timeoutException(e) else e
                    }
                } catch (e: Throwable) {
                    timeout.exit()
                    throw e
                }
                // Even when the call succeeds, a timeout that fired during it still fails the
                // flush.
                if (timeout.exit()) {
                    throw timeout.timeoutException(null)
                }
            }
            else -> (wrapped as OutputStream).flush()
        }
    }

    override fun close() {
        when (kind) {
            0 -> {
                val sink = wrapped as Action
                timeout.enter()
                try {
                    try {
                        sink.close()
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
            else -> (wrapped as OutputStream).close()
        }
    }

    override fun write(source: BadgeDetails, byteCount: Long) {
        when (kind) {
            0 -> {
                I1_2.b(source.size, 0L, byteCount)

                var remaining = byteCount
                while (remaining > 0L) {
                    // Take whole segments until at least 64 KiB or the rest of the count is covered.
                    var toWrite = 0L
                    var segment = source.head!!
                    // Example with full 8192-byte segments and byteCount 100000: the first pass
                    // sums eight segments to 65536 and sends that. The second pass reaches 40960,
                    // which is past the remaining 34464, so it sends 34464.
                    while (toWrite < 65536L) {
                        toWrite += (segment.limit - segment.pos).toLong()
                        if (toWrite >= remaining) {
                            toWrite = remaining
                            break
                        }
                        segment = segment.next!!
                    }

                    val sink = wrapped as Action
                    // Each chunk gets its own enter and exit, so the timeout limits one chunk at a
                    // time rather than the whole write.
                    timeout.enter()
                    try {
                        try {
                            sink.write(source, toWrite)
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

                    remaining -= toWrite
                }
            }
            else -> {
                val out = wrapped as OutputStream
                I1_2.b(source.size, 0L, byteCount)

                var remaining = byteCount
                while (remaining > 0L) {
                    timeout.checkDeadline()
                    val segment = source.head!!
                    // At most one segment's readable bytes are copied per pass. With 10000 bytes
                    // to write and 8192 readable in the head, this pass copies 8192 and the next
                    // copies 1808.
                    val toCopy = minOf(remaining, (segment.limit - segment.pos).toLong()).toInt()
                    out.write(segment.data, segment.pos, toCopy)
                    // pos and size are advanced so that the copied bytes count as consumed from
                    // source.
                    segment.pos += toCopy
                    remaining -= toCopy.toLong()
                    source.size -= toCopy
                    // A fully drained segment is unlinked from the head and handed to ProgressSink
                    // for reuse.
                    if (segment.pos == segment.limit) {
                        source.head = segment.pop()
                        ProgressSink.recycle(segment)
                    }
                }
            }
        }
    }

    override fun toString(): String = when (kind) {
        0 -> "AsyncTimeout.sink($wrapped)"
        else -> "sink($wrapped)"
    }
}
