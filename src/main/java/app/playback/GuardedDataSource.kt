/*
 * Wraps a data source so that opening fails fast with MediaCooldownException while HttpDateUtils
 * reports a remaining wait for the spec's URI, a wait that RetryPolicy records after HTTP 429
 * responses. Reads, the URI and close pass straight through, and response headers are always
 * reported as empty.
 */
package app.playback

import android.net.Uri
import android.os.SystemClock
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import app.panel.HttpDateUtils

class GuardedDataSource(val upstream: DataSource) : DataSource {
    val delegate: DataSource = upstream

    override fun addTransferListener(listener: TransferListener) { delegate.addTransferListener(listener) }

    override fun open(dataSpec: DataSpec): Long {
        val host = dataSpec.uri.toString()
        val now = SystemClock.elapsedRealtime()
        val wait = HttpDateUtils.cacheRemainingMillis(now, host)
        if (wait > 0) throw MediaCooldownException(wait)
        return upstream.open(dataSpec)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        delegate.read(buffer, offset, length)

    override fun getUri(): Uri? = delegate.uri
    override fun getResponseHeaders(): Map<String, List<String>> = emptyMap()
    override fun close() = delegate.close()
}
