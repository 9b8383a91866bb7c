/*
 * The downloads screen's answer to its download settings and its storage menu's confirmations,
 * chosen by code: 2 the settings changed (the count label shows the new limit), 3 "clean"
 * confirmed (drops the failed and cancelled downloads), 4 "clear" confirmed (deletes every
 * download and its file).
 */
package app.download2

import com.garvenix.orgs.data.download.DownloadService

class DownloadsFragmentCallback(private val fragment: DownloadsFragment, private val code: Int) : () -> Unit {
    override fun invoke() {
        when (code) {
            2 -> fragment.updateCountLabel()
            3 -> fragment.runBulkAction { DownloadService.deleteItems(DownloadService.items.values.filter { it.isFailed() || it.isExcluded }) }
            4 -> fragment.runBulkAction { DownloadService.deleteItems(DownloadService.items.values.toList()) }
        }
    }
}
