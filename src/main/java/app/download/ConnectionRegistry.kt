/*
 * Maps each open HttpURLConnection to its LeaseEntry by identity rather than equals. It also
 * builds one PlayerSession holding the client factory, signing result, a lock object and an
 * insertion-ordered entry map. Releasing passes the tracked lease to the session's validateState,
 * while closing drops the entry and closes its resource.
 */
package app.download

import app.diagnostics.CallbackDispatcher
import app.extractor.ClientFactory
import java.net.HttpURLConnection
import java.util.IdentityHashMap
import java.util.LinkedHashMap

/**
 * Tracks open connections and the lease each one holds.
 */
class ConnectionRegistry(
    wifiOnly: () -> Any?,
    network: () -> Any?,
    val callback: CallbackDispatcher,
) {
    val session = DiskCacheWrapper().apply {
        this.helper = wifiOnly
        this.state = network
        this.lock = Object()
        this.entries = LinkedHashMap<CacheSpan, () -> Any?>()
    }
    val connections = IdentityHashMap<HttpURLConnection, LeaseEntry>()

    /** Release one active lease through the shared lease lifecycle owner. */
    fun releaseConnection(connection: HttpURLConnection) {
        // An untracked connection throws ClickListener before the session is touched.
        val entry = synchronized(connections) { connections[connection] }
            ?: throw NetworkUnavailableException()
        session.validateState(entry.lease)
    }

    // The names DownloadService reads the registry under: its lease owner, its connection map,
    // and the final check and close of one connection.
    val leases: DiskCacheWrapper
        get() = session

    val entries: IdentityHashMap<HttpURLConnection, LeaseEntry>
        get() = connections

    fun check(connection: HttpURLConnection) = releaseConnection(connection)

    fun close(connection: HttpURLConnection) = closeConnection(connection)

    /** Close one tracked connection and notify the callback. */
    fun closeConnection(connection: HttpURLConnection) {
        // The entry is removed under the map's lock, but its resource is closed outside it.
        val entry = synchronized(connections) { connections.remove(connection) }
        entry?.let { registration -> registration.registration.close() }
        // The callback runs even when the connection was untracked and nothing was closed.
        callback.invoke(connection)
    }
}
