package testing

import java.io.File
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * A throwaway key pair for the API stand-in's HTTPS mode, made by the JDK's keytool once per test
 * JVM (a self-signed certificate naming 127.0.0.1 as an IP SAN), and made the JVM's trust store so
 * the app's OkHttp clients, built on the platform trust, accept it. A client built before the first
 * call (TestApi.start makes it) keeps the trust it had.
 */
object TestTls {
    private const val PASSWORD = "stand-in"

    /** The server side: an SSLContext holding the key pair. */
    fun serverContext(): SSLContext {
        val store = File(keyStorePath())
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD.toCharArray()) }
        return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    }

    /** Makes the key pair (once) and the JVM's trust store: before the app builds its first client (TestApi.start calls it). */
    fun trust() {
        keyStorePath()
    }

    /** The key store's file; the path is kept in a system property, as Robolectric's sandboxes each load this object anew. */
    @Synchronized
    private fun keyStorePath(): String {
        System.getProperty("testing.apiKeyStore")?.let { return it }
        val file = File.createTempFile("api", ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(keytool, "-genkeypair", "-alias", "api", "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", file.path, "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0 && file.exists()) { "keytool failed: $output" }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("testing.apiKeyStore", file.path)
        return file.path
    }
}
