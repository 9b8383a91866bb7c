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
    clientFactory: ClientFactory,
    signingResult: SigningResult,
    val callback: CallbackDispatcher,
) {
    val session = PlayerSession().apply {
        this.clientFactory = clientFactory
        this.signingResult = signingResult
        this.lock = Object()
        this.entries = LinkedHashMap()
    }
    val connections = IdentityHashMap<HttpURLConnection, LeaseEntry>()

    /** Release one active lease through the shared lease lifecycle owner. */
    fun releaseConnection(connection: HttpURLConnection) {
        // An untracked connection throws ClickListener before the session is touched.
        val entry = synchronized(connections) { connections[connection] }
            ?: throw ClickListener()
        session.validateState(entry.lease)
    }

    /** Close one tracked connection and notify the callback. */
    fun closeConnection(connection: HttpURLConnection) {
        // The entry is removed under the map's lock, but its resource is closed outside it.
        val entry = synchronized(connections) { connections.remove(connection) }
        entry?.let { registration -> registration.resource.close() }
        // The callback runs even when the connection was untracked and nothing was closed.
        callback.invoke(connection)
    }
}
