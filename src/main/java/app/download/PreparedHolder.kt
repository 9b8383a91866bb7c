/*
 * Holds a TrackSegment (the probed choice) for a START that DownloadUtils.startDownload hands to
 * the service: the id the service gives the new item, a done flag, and the deferred first result
 * that the service completes once bytes arrive or the start fails.
 */
package app.download

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope

class PreparedHolder(val prepared: TrackSegment) {
    @Volatile var itemId = 0
    @Volatile var done = false
    val result = CompletableDeferred<DownloadStartResult>()

    suspend fun awaitResult(): DownloadStartResult = coroutineScope(downloadCoroutine(this)) as DownloadStartResult
}
