/*
 * Wraps a platform X509TrustManager and its extensions so a server certificate chain can be
 * checked against a hostname. It returns the chain the extensions produce. Equality and hashing
 * follow the identity of the wrapped trust manager, so two wrappers around the same instance
 * compare equal.
 */
package app.network.tls

import android.net.http.X509TrustManagerExtensions
import com.bumptech.glide.c_2
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.X509TrustManager

class TrustManagerChainCleaner constructor(
    val trustManager: X509TrustManager,
    val extensions: X509TrustManagerExtensions,
) : c_2(0) {

    override fun equals(other: Any?): Boolean {
        return other is TrustManagerChainCleaner && other.trustManager === trustManager
    }

    /**
     * Returns the chain as verified by the trust manager.
     */
    override fun j(hostname: String, chain: List<Certificate>): List<Certificate> {
        return try {
            // The returned list is the one produced by checkServerTrusted for this hostname, not
            // the input chain.
            val checkedChain: MutableList<X509Certificate> =
                extensions.checkServerTrusted(
                    (chain as List<X509Certificate>).toTypedArray(),
                    "RSA",
                    hostname
                )

            checkedChain
        } catch (e: CertificateException) {
            // A rejected chain surfaces as SSLPeerUnverifiedException, keeping the original
            // exception as its cause.
            throw SSLPeerUnverifiedException(e.message).also { it.initCause(e) }
        }
    }

    override fun hashCode(): Int = System.identityHashCode(this.trustManager)
}
