/*
 * A confirmation's answer on the downloads screen, by code, with the values it was handed: code 9
 * (delete the selected) deletes the downloads whose ids the list holds, the selection as it stood
 * when the dialog opened.
 */
package app.download

import app.download2.DownloadsFragment
import com.garvenix.orgs.data.download.DownloadService

class IndexedCallback(private val fragment: DownloadsFragment, private val code: Int, private val values: List<Int>) : () -> Unit {
    override fun invoke() {
        when (code) {
            9 -> fragment.runBulkAction { DownloadService.deleteItems(DownloadService.items.values.filter { it.id in values }) }
        }
    }
}
