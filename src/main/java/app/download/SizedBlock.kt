/*
 * Writes one block with a size prefix. It writes two zero ints, the second serving as the size
 * placeholder, and then the samples that body passes through a RangeCallback sharing counters with
 * this block. If the callback consumed exactly start samples and limit lies beyond the last
 * rescaled time, the remaining span is written as a final chunk and the size is patched in. Every
 * other outcome aborts.
 */
package app.download

import kotlin.jvm.internal.Ref

class SizedBlock(
    val session: ByteSink,
    val body: (Any?) -> Any?,
    val start: Long,
    val limit: Long,
    val inner: () -> Any?,
    val step: Long,
    val position: Long,
    val end: Long,
) : () -> Any? {
    override operator fun invoke(): Any? {
        session.writeInt(0)
        val sizePos = session.offset
        session.writeInt(0)

        val sampleCount = Ref.LongRef()
        val last = Ref.LongRef()
        val boxSize = Ref.IntRef()
        val previousCts = Ref.LongRef().apply { element = -1L }
        val previousDuration = Ref.LongRef()

        body(RangeCallback(
            inner, sampleCount, start, step, position, end,
            last,
            previousCts, previousDuration, boxSize, session
        ))

        // The count must match exactly, so feeding fewer samples than start also aborts.
        if (sampleCount.element == start) {
            val lastValue = last.element
            if (limit > lastValue) {
                // The final span is limit minus the last rescaled value; for example, a limit of
                // 100 after a last value of 90 writes a chunk of 10.
                ChannelCopier.copyChunk(previousCts, previousDuration, boxSize, session, limit - lastValue)
                ChannelCopier.finishChunk(session, boxSize, previousDuration, previousCts)
                // Fill in the size placeholder written above, then return to the end
                val endPos = session.offset
                session.seek(sizePos)
                session.writeInt(boxSize.element)
                session.seek(endPos)
                return Unit
            }
        }
        ChannelCopier.abort()
    }
}
