/*
 * The action DownloadService registers with each connection's lease: when a network change
 * invalidates the lease, it closes that connection through the registry, so a transfer blocked
 * on it fails and its retry loop sees the change. kind 0 is the only kind the service builds.
 */
package app.download

import java.net.HttpURLConnection

class ConnectionCloser(
    val registry: ConnectionRegistry,
    val kind: Int,
    val connection: HttpURLConnection,
) : () -> Unit {
    override fun invoke() {
        registry.closeConnection(connection)
    }
}
