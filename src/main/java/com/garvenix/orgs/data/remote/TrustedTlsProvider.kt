/*
 * Builds, on devices older than Android 10, one trust setup that adds a few bundled root
 * certificates to the system ones. installTrustedRoots checks each bundled certificate against a
 * pinned SHA-256 fingerprint. It then merges the system and bundled roots into an in-memory key
 * store and builds a trust manager and a Conscrypt socket factory from it, storing both in
 * tlsConfig. The getters return null until that succeeds.
 */
package com.garvenix.orgs.data.remote

import android.os.Build

import com.garvenix.orgs.R
import com.garvenix.orgs.GarveNixApp

import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import org.conscrypt.Conscrypt

internal object TrustedTlsProvider {

    /**
     * A root to load: its raw resource, the alias it gets in the key store, and the expected
     * SHA-256 of its DER encoding as 64 hex characters.
     */
    private class BundledRoot(
        val resId: Int,
        val name: String,
        val fingerprint: String,
    )

    private val primaryRoots =
        listOf(
            BundledRoot(
                resId = R.raw.isrg_root_x1,
                name = "isrg_root_x1",
                fingerprint = "96BCEC06264976F37460779ACF28C5A7CFE8A3C0AAE11A8FFCEE05C0BDDF08C6",
            ),
            BundledRoot(
                resId = R.raw.globalsign_root_r6,
                name = "globalsign_root_r6",
                fingerprint = "2CABEAFE37D06CA22ABA7391C0033D25982952C453647349763A3AB5AD6CCF69",
            ),
        )

    private val fallbackRoots =
        listOf(
            BundledRoot(
                resId = R.raw.globalsign_root_r46,
                name = "globalsign_root_r46",
                fingerprint = "4FA3126D8D3A11D1C4855A4F807CBAD6CF919D3A5A88B03BEA2C6372D93C40C9",
            ),
            BundledRoot(
                resId = R.raw.sectigo_server_root_r46,
                name = "sectigo_server_root_r46",
                fingerprint = "7BB647A62AEEAC88BF257AA522D01FFEA395E0AB45C73F93F65654EC38F25A06",
            ),
        )

    private var systemRootsLoaded = false

    private data class Configuration(
        val sockets: SSLSocketFactory,
        val trust: X509TrustManager,
    )

    @Volatile
    private var tlsConfig: Configuration? = null

    fun getSocketFactory(): SSLSocketFactory? = tlsConfig?.sockets

    fun getTrustManager(): X509TrustManager? = tlsConfig?.trust

    @Synchronized
    fun installTrustedRoots(app: GarveNixApp) {
        // Bundled roots are only installed below Android 10, and only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return
        if (systemRootsLoaded) return
        systemRootsLoaded = true

        try {
            val defaultTmf =
                TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm(),
                )
            defaultTmf.init(null as KeyStore?)
            val systemTrustManager =
                defaultTmf.trustManagers.filterIsInstance<X509TrustManager>().first()

            // Below API 25 all four bundled roots are loaded; on API 25 to 28 only the fallback
            // pair.
            val rootsToLoad =
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                    primaryRoots + fallbackRoots
                } else {
                    fallbackRoots
                }

            val loadedCertificates =
                rootsToLoad.map { root ->
                    val certificate =
                        app.resources.openRawResource(root.resId).use { stream ->
                            CertificateFactory
                                .getInstance("X.509")
                                .generateCertificate(stream) as X509Certificate
                        }

                    // Each pair of hex digits becomes one byte, for example "AB" gives 171, stored
                    // as -85; a non-hex pair throws and ends the install through the catch.
                    val expectedFingerprint =
                        root.fingerprint
                            .chunked(2)
                            .map { it.toInt(16).toByte() }
                            .toByteArray()
                    val actualFingerprint =
                        MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
                    // MessageDigest.isEqual compares the whole digests; any mismatch throws
                    // IllegalStateException and nothing is installed.
                    check(MessageDigest.isEqual(expectedFingerprint, actualFingerprint)) {
                        "Unexpected bundled TLS root"
                    }
                    check(certificate.basicConstraints >= 0) {
                        "Bundled TLS certificate is not a CA"
                    }
                    // Throws if the certificate is expired or not yet valid at the device's
                    // current time, which also aborts the install; verify then checks it is
                    // self-signed.
                    certificate.checkValidity()
                    certificate.verify(certificate.publicKey)
                    root.name to certificate
                }

            val keyStore =
                KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                    load(null, null)
                }

            // A key store given to the factory replaces the system store, so the system roots are
            // copied in as system_0, system_1 and so on, which do not clash with the bundled
            // aliases.
            systemTrustManager.acceptedIssuers.forEachIndexed { index, certificate ->
                keyStore.setCertificateEntry("system_$index", certificate)
            }

            loadedCertificates.forEach { (alias, certificate) ->
                keyStore.setCertificateEntry(alias, certificate)
            }

            val mergedTmf =
                TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm(),
                )
            mergedTmf.init(keyStore)
            val mergedTrustManager =
                mergedTmf.trustManagers.filterIsInstance<X509TrustManager>().first()

            val sslContext = SSLContext.getInstance("TLS", Conscrypt.newProvider())
            sslContext.init(null, arrayOf<TrustManager>(mergedTrustManager), null)
            val socketFactory = sslContext.socketFactory
            // This changes the process-wide default for HttpsURLConnection, not only the OkHttp
            // clients that read tlsConfig.
            HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory)

            tlsConfig =
                Configuration(
                    sockets = socketFactory,
                    trust = mergedTrustManager,
                )
        } catch (e: Exception) {
            // Leave the platform TLS defaults in place if the bundled roots can't be installed.
        }
    }
}
