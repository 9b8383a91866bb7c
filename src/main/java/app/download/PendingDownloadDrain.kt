/*
 * Drains intents that queued up while the download service was initialising. ServiceInitCoroutine
 * runs first on the IO dispatcher. Each queued intent is then handled with finishing set. Queued
 * items are resumed after that, the next one is promoted, and stopIfFinished runs last.
 */
package app.download

import com.garvenix.orgs.data.download.DownloadService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handles the intents queued in [DownloadService.pendingIntents] once the service is ready.
 */
class PendingDownloadDrain(
    private val service: DownloadService,
) {
    /**
     * Runs the service initialisation on the IO dispatcher, then handles every queued intent
     * unless the service is stopping.
     */
    suspend fun drain() {
        withContext(Dispatchers.IO, initServiceDownloads(service))
        // A stop request during initialisation returns before networkFlag is set, leaving the queued
        // intents in place.
        if (service.stopping) return
        service.networkFlag = true
        service.finishing = true
        try {
            for (intent in service.pendingIntents) {
                service.handleIntent(intent)
            }
        } finally {
            // Clearing in finally means a handler that throws never leaves its intents to be
            // replayed by a later drain.
            service.pendingIntents.clear()
            service.finishing = false
        }
        service.resumeQueuedItems()
        service.promoteNextItem(null)
        service.stopIfFinished()
    }
}
