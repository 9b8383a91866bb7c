/*
 * Wraps a data source so that opening fails fast with MediaCooldownException while HttpDateUtils
 * reports a remaining wait for the spec's URI, a wait that RetryPolicy records after HTTP 429
 * responses. Reads, the URI and close pass straight through, and response headers are always
 * reported as empty.
 */
package app.playback

import J0.D_2
import J0.c_2
import J0.h_2
import J0.l_2
import J0.x_2
import android.net.Uri
import android.os.SystemClock
import app.panel.HttpDateUtils

class GuardedDataSource(val upstream: x_2) : h_2 {
    val delegate: x_2 = upstream

    override fun o(listener: D_2) { (delegate as c_2).o(listener) }

    override fun F(dataSpec: l_2): Long {
        val host = dataSpec.a.toString()
        val now = SystemClock.elapsedRealtime()
        val wait = HttpDateUtils.cacheRemainingMillis(now, host)
        if (wait > 0) throw MediaCooldownException(wait)
        return upstream.F(dataSpec)
    }

    override fun R(buffer: ByteArray, offset: Int, length: Int): Int =
        delegate.R(buffer, offset, length)

    override fun E(): Uri = delegate.E()
    override fun s(): Map<String, List<String>> = emptyMap()
    override fun close() = delegate.close()
}
