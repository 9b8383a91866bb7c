/*
 * Routes a string action chosen for one download to the matching DownloadsFragment operation. Kind
 * 0 handles the item menu. Any other kind treats the value as a destination choice, where "folder"
 * sets the flag and anything else clears it. Suspending work is launched in the view lifecycle
 * scope, so it is cancelled when the fragment's view is destroyed.
 */
package app.download2

import android.content.Intent
import app.download.DownloadItem
import com.garvenix.orgs.data.download.DownloadService
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class DownloadActionHandler(private val handler: DownloadsFragment, private val item: DownloadItem, private val kind: Int) : Function1<String, Unit> {
    override fun invoke(value: String) {
        when (kind) {
            0 -> when (value) {
                "open" -> handler.startDownload(item)
                "location" -> handler.viewLifecycleOwner.lifecycleScope.launch { saveToFolderCoroutine(handler.requireContext(), item, handler) }
                "toggle" -> handler.toggleDownload(item)
                "gallery" -> handler.viewLifecycleOwner.lifecycleScope.launch { handler.moveDownloadToDestination(item) }
                "delete" -> handler.deleteDownload(item)
                "retry" -> {
                    // Retry acts on the live entry in DownloadService.items, and nothing happens
                    // if that id is no longer there.
                    val current = DownloadService.items[item.id]
                    if (current != null) {
                        val utils = DownloadService.DOWNLOAD_UTILS
                        val context = handler.requireContext()
                        val service = DownloadService.instance
                        // With the service running, the retry is posted to its main handler so it
                        // runs on that thread. Otherwise the item is reset here and the service is
                        // started with the resume action and the item id.
                        if (service != null) {
                            service.mainHandler.post { service.retryItem(current) }
                        } else {
                            current.error = ""
                            current.stateCode = 4
                            // a finished item restarts from the beginning
                            if (current.totalBytes > 0L && current.downloadedBytes >= current.totalBytes) {
                                // Example: with total 5000 and downloaded 5000 the count resets to
                                // 0, while a total of 0 means the size is unknown and the count is
                                // kept.
                                current.downloadedBytes = 0L
                            }
                            utils.prepareResume(context)
                            val intent = Intent(context, DownloadService::class.java)
                                .setAction("com.garvenix.orgs.download.RESUME").putExtra("id", current.id)
                            try {
                                context.startService(intent)
                            } catch (e: Exception) {
                                // start failures are ignored
                            }
                        }
                    }
                }
            }
            else -> {
                val toFolder = value == "folder"
                handler.viewLifecycleOwner.lifecycleScope.launch { handler.handleDownloadClick(toFolder, item) }
            }
        }
    }
}
