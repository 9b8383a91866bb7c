/*
 * Suspends while DownloadService loads the saved downloads for the given context.
 */
package app.download2

import android.content.Context
import com.garvenix.orgs.data.download.DownloadService

suspend inline fun initDownloadCoroutine(
    context: Context
) {
    DownloadService.loadDownloads(
        context = context
    )
}
