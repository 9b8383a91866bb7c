/*
 * Copies one track's samples from a file back into the same file. When mode is 1 it picks the
 * track by handler type, and otherwise by the track id stored for mode in the TrackState.
 */
package app.download

import java.io.File
import java.io.RandomAccessFile

internal class SampleFileCopier(
    private val mode: Int,
    private val file: File,
    private val sampleCallback: () -> Unit,
    private val state: TrackState,
) : (Long, Long, Long, ((Long) -> Unit) -> Unit) -> Unit {
    override fun invoke(
        start: Long,
        end: Long,
        size: Long,
        samples: ((Long) -> Unit) -> Unit,
    ) {
        when (mode) {
            1 ->
                RandomAccessFile(file, "r").use { reader ->
                    RandomAccessFile(file, "rw").use { writer ->
                        // 1936684398 is the 'soun' handler type
                        ChannelCopier.copyTrackByHandler(reader.channel, writer.channel, 1936684398L, start, end, size, sampleCallback, samples)
                    }
                }
            else -> {
                // getValue throws if mode has no entry in trackIndexes. Two separate handles are
                // opened on the file, one read-only and one writable, and both are closed when
                // copying returns or throws.
                val trackId = state.trackIndexes.getValue(mode)
                RandomAccessFile(file, "r").use { reader ->
                    RandomAccessFile(file, "rw").use { writer ->
                        ChannelCopier.copyTrackById(reader.channel, writer.channel, trackId, start, end, size, sampleCallback, samples)
                    }
                }
            }
        }
    }
}
