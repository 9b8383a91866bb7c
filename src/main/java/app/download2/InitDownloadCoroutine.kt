/*
 * Suspends while DownloadService loads the saved downloads for the given context.
 */
package app.download2

import android.content.Context
import app.download.DownloadUtils

suspend inline fun initDownloadCoroutine(
    context: Context
) {
    DownloadUtils.loadDownloads(
        context
    )
}
