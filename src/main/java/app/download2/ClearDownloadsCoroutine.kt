/*
 * Passes the item and download id straight to DownloadService.publishToGallery and does nothing
 * else.
 */
package app.download2

import android.content.Context
import app.download.DownloadItem
import com.garvenix.orgs.data.download.DownloadService

fun clearDownloadsCoroutine(context: Context, downloads: DownloadItem, downloadId: String) {
    DownloadService.DOWNLOAD_UTILS.publishToGallery(context, downloads, downloadId)
}
