package testing

import android.content.Context
import api.ApiServer
import com.garvenix.orgs.data.remote.ApiClient
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import org.robolectric.RuntimeEnvironment

/**
 * The API stand-in over HTTPS, for calls the app's ApiClient makes (it posts only to an https
 * origin): a certificate for 127.0.0.1 made with keytool, the app's route setting pointed at it,
 * and ApiClient's client trusting that certificate, as a device with it installed would; its
 * interceptors and checks stay as built. close() stops the server and puts the client back.
 */
class TestTls(server: ApiServer) : AutoCloseable {
    private val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
    private val field = ApiClient.let { it.javaClass.getDeclaredField("client") }
    private val original = unsafe.getObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field)) as OkHttpClient
    val https: HttpsServer

    init {
        val file = File.createTempFile("api", ".p12").also { it.delete() }
        val keytool = ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "api", "-keyalg", "RSA",
            "-keystore", file.path, "-storetype", "PKCS12", "-storepass", PASS, "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2")
            .redirectErrorStream(true).start()
        keytool.inputStream.readAllBytes()
        check(keytool.waitFor() == 0) { "keytool failed" }
        val store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASS.toCharArray()) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASS.toCharArray()) }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        https = server.startHttps(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        val context: Context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("garvenix_prefs_v2", Context.MODE_PRIVATE).edit()
            .putString("saved_api_base_v2", "https://127.0.0.1:${https.address.port}/api/").commit()
        ServerConfigManager.load(context)
        val client = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
        setClient(original.newBuilder().sslSocketFactory(client.socketFactory, trust.trustManagers[0] as X509TrustManager).build())
    }

    private fun setClient(client: OkHttpClient) = unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), client)

    override fun close() {
        setClient(original)
        https.stop(0)
    }

    private companion object {
        const val PASS = "stand-in"
    }
}
