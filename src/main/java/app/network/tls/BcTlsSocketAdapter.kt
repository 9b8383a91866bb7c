/*
 * Adapts BouncyCastle TLS sockets for application-protocol negotiation. It reads the protocol the
 * socket selected and can write the requested protocol list into the socket's parameters. Whether
 * ALPN is available is taken from BcSupport.
 */
package app.network.tls

import app.network.platform.BcSupport
import app.network.platform.ProtocolParams
import org.bouncycastle.jsse.BCSSLSocket
import javax.net.ssl.SSLSocket

class BcTlsSocketAdapter : TlsSocketAdapter {
    override fun isProtocolSupported(socket: SSLSocket): Boolean = false

    override fun getSelectedProtocol(socket: SSLSocket): String? {
        val bcSocket = socket as BCSSLSocket
        // A null or empty selection is reported as null.
        return bcSocket.applicationProtocol.takeUnless(String?::isNullOrEmpty)
    }

    override val isAlpnAvailable: Boolean
        get() = BcSupport.isAlpnAvailable

    override fun configureProtocols(socket: SSLSocket, hostname: String?, protocols: List<String>) {
        if (!isProtocolSupported(socket)) {
            return
        }
        val bcSocket = socket as BCSSLSocket
        val sslParameters = bcSocket.parameters
        sslParameters.applicationProtocols = ProtocolParams.encode(protocols).toTypedArray()
        bcSocket.parameters = sslParameters
    }

    companion object
}
