/*
 * Builds a coroutine block that loads saved downloads using the service's application context.
 */
package app.download

import com.garvenix.orgs.data.download.DownloadService
import kotlinx.coroutines.CoroutineScope

internal fun initServiceDownloads(service: DownloadService): suspend CoroutineScope.() -> Unit =
    {
        DownloadUtils.loadDownloads(service.applicationContext)
    }
