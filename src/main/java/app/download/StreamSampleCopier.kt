/*
 * Dispatches a track copy between two file-descriptor streams the same way as the file-based
 * copier: by handler type for mode 1, and otherwise by the track id stored for mode.
 */
package app.download

import android.os.ParcelFileDescriptor

internal class StreamSampleCopier(
    private val mode: Int,
    private val inputStream: ParcelFileDescriptor.AutoCloseInputStream,
    private val outputStream: ParcelFileDescriptor.AutoCloseOutputStream,
    private val sampleCallback: () -> Unit,
    private val state: TrackState,
) : (Long, Long, Long, ((Long) -> Unit) -> Unit) -> Unit {
    override fun invoke(
        start: Long,
        end: Long,
        size: Long,
        samples: ((Long) -> Unit) -> Unit,
    ) {
        // Only the streams' channels are used, and nothing here closes them.
        when (mode) {
            // 1936684398 is the 'soun' handler type
            1 -> ChannelCopier.copyTrackByHandler(inputStream.channel, outputStream.channel, 1936684398L, start, end, size, sampleCallback, samples)
            else -> ChannelCopier.copyTrackById(inputStream.channel, outputStream.channel, state.trackIndexes.getValue(mode), start, end, size, sampleCallback, samples)
        }
    }
}
