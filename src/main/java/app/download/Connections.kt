/*
 * Opens the download connections: each URL gets a DownloadConnection over one shared OkHttpClient,
 * so all downloads share its connection pool. The name DownloadService and MediaDownloader call; the
 * DataSourceHolder makes the connections and holds the client.
 */
package app.download

import java.net.URL
import okhttp3.OkHttpClient

object Connections {
    val client: OkHttpClient get() = DataSourceHolder.lazyFactory.value as OkHttpClient

    @JvmStatic
    fun open(url: URL): DownloadConnection = DataSourceHolder.create(url)
}
