/*
 * Performs one DownloadService action for an item, chosen by taskId, usually as a task posted to
 * the service's main handler. Ids 0 to 5 remove the item or refresh its notification and the
 * queue, and ids 3 to 5 do nothing once the service is stopping. Any other id restarts an item in
 * state 3: it clears the item's failure flags and then either queues the item or starts resolving
 * it.
 */
package app.download

import com.garvenix.orgs.data.download.DownloadService

class DownloadServiceTask(val primary: DownloadService, val secondary: DownloadItem, val taskId: Int) : Runnable {
    override fun run() {
        when (taskId) {
            0 -> primary.removeItem(secondary)
            1 -> primary.updateNotification(secondary)
            2 -> primary.updateNotification(secondary)

            3 -> {
                val service = primary
                val item = secondary
                if (service.stopping) return
                // The notification, with id autoStart + 100, is posted only for a live item still
                // registered under its key. If the item held the foreground id,
                // promoteNextItem(null) runs and the notification is posted again.
                if (!item.failed && DownloadService.items[item.autoStart] === item) {
                    val manager = service.notificationManager()
                    if (manager != null) {
                        manager.notify(item.autoStart + 100, service.buildNotification(item))
                        if (item.autoStart == service.foregroundId) {
                            service.promoteNextItem(null)
                            manager.notify(item.autoStart + 100, service.buildNotification(item))
                        }
                    }
                }
                // Runs even for a stale item or when there is no notification manager.
                service.startQueueWorker()
                service.stopIfFinished()
            }

            4 -> {
                val service = primary
                val item = secondary
                if (service.stopping) return
                service.updateNotification(item)
                service.startQueueWorker()
            }

            5 -> {
                val service = primary
                val item = secondary
                if (service.stopping) return
                service.updateNotification(item)
                service.startQueueWorker()
                service.stopIfFinished()
            }

            else -> {
                val service = primary
                val item = secondary
                if (item.state != 3) return
                item.remoteId = ""
                item.cancelled = false
                item.failed = false
                item.resumable = false
                item.stateCode = 0
                // A finished byte count restarts from zero, so 500 of 500 becomes 0, while 200 of
                // 500 is kept.
                if (item.totalBytes > 0 && item.downloadedBytes >= item.totalBytes) {
                    item.downloadedBytes = 0
                }
                item.state = 0
                // Over the concurrency limit, the item waits in state 4 without resolving.
                // Otherwise resolving starts unless this key is already being resolved.
                if (DownloadService.countActive() > DownloadService.maxConcurrent) {
                    item.state = 4
                    service.startQueueWorker()
                    service.updateNotification(item)
                } else {
                    service.startQueueWorker()
                    service.updateNotification(item)
                    if (!service.resolvingIds.contains(item.autoStart)) {
                        service.startResolving(item)
                    }
                }
            }
        }
    }
}
