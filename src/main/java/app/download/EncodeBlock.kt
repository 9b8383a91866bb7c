/*
 * Writes one block with a size prefix into the MediaDownloader session. It writes a leading int
 * and a zero size placeholder, then passes a SampleTimeMapper to body so the samples are written
 * through shared Ref counters. It then checks those counters, finishes the track, and writes the
 * real size into the placeholder.
 */
package app.download

import kotlin.jvm.internal.Ref

class EncodeBlock(
    val session: ByteSink,
    val body: (Any?) -> Any?,
    val start: Long,
    val limit: Long,
    val inner: () -> Any?,
    val step: Long,
    val box: Box,
    val position: Long,
    val end: Long,
    val sessionCopy: ByteSink,
) : () -> Any? {
    override operator fun invoke(): Any? {
        session.writeInt(16777216)
        // The offset saved here is the position of the placeholder written on the next line, and
        // the patch at the end comes back to it.
        val sizePos = session.offset
        session.writeInt(0)

        val sampleIndex = Ref.LongRef()
        val chunkCount = Ref.LongRef()
        val chunkIndex = Ref.LongRef()
        val chunkOffsetRef = Ref.LongRef()
        val sampleCounter = Ref.LongRef()
        val boxSize = Ref.IntRef()
        val trackDuration = Ref.LongRef().apply { element = Long.MIN_VALUE }
        val sourceA = Ref.LongRef()

        body(SampleTimeMapper(
            inner,
            sampleIndex, start, step, chunkCount, chunkIndex, limit,
            box,
            chunkOffsetRef, position, sampleCounter, trackDuration,
            sourceA, end, sessionCopy, session, boxSize
        ))

        // After body returns, sampleIndex must equal start, chunkCount must be zero and chunkIndex
        // must equal limit; any other combination aborts.
        if (sampleIndex.element != start || chunkCount.element != 0L || chunkIndex.element != limit) {
            ChannelCopier.abort()
        }
        // The last run is written before the size is read, so the patched value includes the entry
        // it adds to boxSize.
        ChannelCopier.finishChunk(session, boxSize, sourceA, trackDuration)
        // Fill in the size placeholder written above, then return to the end
        val endPos = session.offset
        session.seek(sizePos)
        session.writeInt(boxSize.element)
        session.seek(endPos)
        return Unit
    }
}
