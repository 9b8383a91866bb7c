/*
 * Replays one track's sample times into a callback, either from a filled buffer or by demuxing
 * every period again. It fails if any period's formats differ from those stored in the shared
 * TrackState.
 */
package app.download

import java.io.IOException

internal class SampleReader(
    private val trackBuffer: IndexedLongArray?,
    private val state: TrackState,
    private val sampleSource: () -> Unit,
    private val trackIndex: Int,
) : ((Long) -> Unit) -> Unit {
    override fun invoke(onSample: (Long) -> Unit) {
        if (trackBuffer != null) {
            // The buffer is replayed only when its index equals its size, meaning every slot was
            // written.
            if (trackBuffer.index != trackBuffer.values.size) throw IOException("download_gallery_incomplete")
            trackBuffer.values.forEach(onSample)
            return
        }
        var pendingIndex = 0
        state.periods.forEach { period ->
            val original = state.sampleLists[pendingIndex++]
            val originalCodecData = state.codecData[pendingIndex - 1]
            // Periods, sampleLists and codecData are paired by position. Only samples of
            // trackIndex reach onSample, shifted by period.start - period.minimum: start 5000,
            // minimum 1000 and time 1200 give 5200.
            ChannelCopier.demuxSamples(
                original,
                originalCodecData,
                sampleSource,
                { id, format ->
                    val expected = state.formats.getValue(id)
                    if (expected.sampleMimeType != format.sampleMimeType ||
                        expected.width != format.width ||
                        expected.height != format.height ||
                        expected.sampleRate != format.sampleRate ||
                        expected.channelCount != format.channelCount ||
                        expected.frameRate != format.frameRate ||
                        !expected.initializationDataEquals(format)
                    ) {
                        throw IOException("download_gallery_format_changed")
                    }
                },
            ) { id, time, _, _, _ ->
                if (id == trackIndex) onSample(period.start + time - period.minimum)
            }
        }
    }
}
