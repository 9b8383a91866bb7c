/*
 * Receives one sample time per call and checks it against the range [to, endOffset). It rescales
 * the time's offset and passes the gap since the previous sample to copyChunk, keeping its
 * progress in Refs shared with the caller.
 */
package app.download

import kotlin.jvm.internal.Ref

class RangeCallback(
    val inner: () -> Any?,
    val counter: Ref.LongRef,
    val from: Long,
    val to: Long,
    val endOffset: Long,
    val scale: Long,
    val last: Ref.LongRef,
    val beforeAdjust: Ref.LongRef,
    val afterAdjust: Ref.LongRef,
    val total: Ref.IntRef,
    val session: ByteSink,
) : (Any?) -> Any? {
    override operator fun invoke(arg1: Any?): Any? {
        val time = arg1 as Long
        // inner runs before every sample, whatever happens to that sample afterwards.
        inner()
        val current = counter.element
        // from caps the number of samples, so any call after from samples have been accepted
        // aborts.
        if (current < from) {
            if (time < to || time >= endOffset) {
                ChannelCopier.abort()
            }
            // Rescale the offset from the range start, rounding to the nearest unit
            val rangeOffset = (time - to) * scale
            // Adding 500000 before dividing by 1000000 rounds half up; for example, an offset of
            // 2500000 gives 3 and 2499999 gives 2.
            val n = (rangeOffset + 500000L) / 1000000L
            if (current != 0L) {
                // delta is the gap from the previous sample; for example, times that rescale to 3
                // and then 7 pass 4.
                val delta = n - last.element
                ChannelCopier.copyChunk(beforeAdjust, afterAdjust, total, session, delta)
            } else if (n != 0L) {
                // The first sample has to start at zero
                ChannelCopier.abort()
            }
            last.element = n
            counter.element = counter.element + 1L
        } else {
            ChannelCopier.abort()
        }
        return Unit
    }
}
