/*
 * Opens the download connections: each URL gets a DownloadConnection over one shared OkHttpClient,
 * so all downloads share its connection pool. Written from its callers (DownloadService and
 * MediaDownloader).
 */
package app.download

import java.net.URL
import okhttp3.OkHttpClient

object Connections {
    val client: OkHttpClient by lazy { OkHttpClient() }

    @JvmStatic
    fun open(url: URL): DownloadConnection = DownloadConnection(url, client)
}
