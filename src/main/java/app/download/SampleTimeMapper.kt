/*
 * Called once per sample time, converts that time into timeScale units and builds a run-length
 * table of consecutive time differences. All progress is kept in Ref objects that the caller
 * shares and reads between calls. Per-entry sample counts and step values are read lazily from
 * chunkTable in sourceA, one 8-byte entry at a time. Each run of equal deltas is flushed to
 * sourceB by ChannelCopier.finishChunk when the delta changes, and any index, time or delta outside
 * its limits aborts.
 */
package app.download

import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.LongRef

class SampleTimeMapper(
    val timeBase: () -> Any?,
    val sampleIndex: LongRef,
    val maxSampleIndex: Long,
    val maxTimestamp: Long,
    val chunkCount: LongRef,
    val chunkIndex: LongRef,
    val chunkLimit: Long,
    val chunkTable: Box,
    val chunkOffsetRef: LongRef,
    val timeScale: Long,
    val timeOffset: LongRef,
    val lastDelta: LongRef,
    val sampleCounter: LongRef,
    val trackDuration: Long,
    val sourceA: ByteSink,
    val sourceB: ByteSink,
    val cursor: IntRef,
) : (Long) -> Unit {
    override fun invoke(time: Long) {
        timeBase()
        if (sampleIndex.element >= maxSampleIndex || time < 0 || time > maxTimestamp) ChannelCopier.abort()
        if (chunkCount.element == 0L) {
            if (chunkIndex.element >= chunkLimit) ChannelCopier.abort()
            // Entry i holds the count at body+8+i*8 and the step at body+12+i*8. For example,
            // entry 2 reads body+24 and body+28.
            chunkCount.element = ChannelCopier.readLongAt(
                trackDuration,
                chunkTable.body + 8 + chunkIndex.element * 8,
                sourceA,
            )
            chunkOffsetRef.element = ChannelCopier.readLongAt(
                trackDuration,
                chunkTable.body + 12 + chunkIndex.element * 8,
                sourceA,
            )
            chunkIndex.element++
            if (chunkCount.element == 0L) ChannelCopier.abort()
        }
        // Rescales the time by the time scale over one million, rounding to nearest.
        val mappedTime = (time * timeScale + 500_000) / 1_000_000
        // For example, time 1,000,000 with timeScale 90,000 maps to 90,000; with timeOffset 87,000
        // the delta is 3,000.
        val delta = mappedTime - timeOffset.element
        if (delta !in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) ChannelCopier.abort()
        if (delta != lastDelta.element) {
            ChannelCopier.finishChunk(sourceB, cursor, sampleCounter, lastDelta)
            lastDelta.element = delta
        }
        sampleCounter.element++
        sampleIndex.element++
        chunkCount.element--
        timeOffset.element += chunkOffsetRef.element
    }
}
