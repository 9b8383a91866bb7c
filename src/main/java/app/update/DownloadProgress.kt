/*
 * The progress callback DownloadWriter calls with the cumulative byte count of a run. Kind 0
 * publishes a DOWNLOADING state for the run's generation, at most every 250 ms, and always for the
 * last byte; reports are skipped once the generation has moved on.
 */
package app.update

import android.os.SystemClock

internal class DownloadProgress(
    private val viewModel: UpdateViewModel,
    private val generation: Long,
    private val artifact: UpdateArtifact,
    private val kind: Int,
) : (Long) -> Unit {

    override fun invoke(bytes: Long) {
        if (kind != 0) return
        val counter = viewModel.generationCounter
        val now = SystemClock.elapsedRealtime()
        val report = synchronized(counter) {
            if (counter.generation != generation || bytes == counter.lastReportedBytes) return
            if (bytes < artifact.bytes && counter.lastReportedAt != 0L && now - counter.lastReportedAt < 250L) return
            counter.lastReportedAt = now
            counter.lastReportedBytes = bytes
            true
        }
        if (report) {
            viewModel.publishIfCurrent(generation, DownloadState(UpdatePhase.DOWNLOADING, bytes, artifact.bytes, artifact.versionName))
        }
    }
}
