package testing

import android.content.Context
import api.ApiServer
import com.garvenix.orgs.data.remote.ApiClient
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.UnknownHostException
import java.security.KeyStore
import javax.net.SocketFactory
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Dns
import okhttp3.OkHttpClient
import org.robolectric.RuntimeEnvironment

/**
 * The API stand-in over HTTPS, for calls the app's ApiClient makes (it posts only to an https
 * origin): a certificate for 127.0.0.1 made with keytool, the app's route setting pointed at it,
 * and ApiClient's client trusting that certificate, as a device with it installed would; its
 * interceptors and checks stay as built. With host names, the certificate names them too, the
 * client resolves them (and only them) to this machine and its port 443 reaches the stand-in, and
 * the route setting names the first of them. close() stops the server and puts the client back.
 */
class TestTls(server: ApiServer, hosts: List<String> = emptyList()) : AutoCloseable {
    private val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
    private val field = ApiClient.let { it.javaClass.getDeclaredField("client") }
    private val original = unsafe.getObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field)) as OkHttpClient
    // RemoteRepository's own client trusts the certificate too, so its calls go on over https.
    private val repoField = RemoteRepository.javaClass.getDeclaredField("client")
    private val repoOriginal = unsafe.getObject(unsafe.staticFieldBase(repoField), unsafe.staticFieldOffset(repoField)) as OkHttpClient
    // So does the extractor's (app.extractor.extract), which takes ApiClient's client on its first use.
    private val extractorField = Class.forName("app.extractor.StreamResolverKt").getDeclaredField("client\$delegate")
    private val extractorOriginal = unsafe.getObject(unsafe.staticFieldBase(extractorField), unsafe.staticFieldOffset(extractorField))
    val https: HttpsServer

    init {
        val file = File.createTempFile("api", ".p12").also { it.delete() }
        val keytool = ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "api", "-keyalg", "RSA",
            "-keystore", file.path, "-storetype", "PKCS12", "-storepass", PASS, "-dname", "CN=127.0.0.1", "-ext", (listOf("san=ip:127.0.0.1") + hosts.map { "dns:$it" }).joinToString(","), "-validity", "2")
            .redirectErrorStream(true).start()
        keytool.inputStream.readAllBytes()
        check(keytool.waitFor() == 0) { "keytool failed" }
        val store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASS.toCharArray()) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASS.toCharArray()) }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        https = server.startHttps(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        val context: Context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("garvenix_prefs_v2", Context.MODE_PRIVATE).edit()
            .putString("saved_api_base_v2", if (hosts.isEmpty()) "https://127.0.0.1:${https.address.port}/api/" else "https://${hosts[0]}/api/").commit()
        ServerConfigManager.load(context)
        val client = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
        val builder = original.newBuilder().sslSocketFactory(client.socketFactory, trust.trustManagers[0] as X509TrustManager)
        if (hosts.isNotEmpty()) {
            builder.dns(object : Dns {
                override fun lookup(hostname: String) = if (hostname in hosts) listOf(InetAddress.getLoopbackAddress()) else throw UnknownHostException(hostname)
            })
                .socketFactory(LocalPort(https.address.port))
        }
        setClient(builder.build())
        unsafe.putObject(unsafe.staticFieldBase(extractorField), unsafe.staticFieldOffset(extractorField), lazyOf(ApiClient.httpClient()))
        unsafe.putObject(unsafe.staticFieldBase(repoField), unsafe.staticFieldOffset(repoField), repoOriginal.newBuilder()
            .sslSocketFactory(client.socketFactory, trust.trustManagers[0] as X509TrustManager).build())
    }

    /** Sockets whose connections to port 443 go to the given local port. */
    private class LocalPort(private val target: Int) : SocketFactory() {
        override fun createSocket(): Socket = object : Socket() {
            override fun connect(endpoint: SocketAddress, timeout: Int) {
                val address = endpoint as InetSocketAddress
                super.connect(if (address.port == 443) InetSocketAddress(address.address, target) else address, timeout)
            }
        }
        override fun createSocket(host: String, port: Int): Socket = createSocket().apply { connect(InetSocketAddress(host, port)) }
        override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int): Socket = createSocket(host, port)
        override fun createSocket(host: InetAddress, port: Int): Socket = createSocket().apply { connect(InetSocketAddress(host, port)) }
        override fun createSocket(host: InetAddress, port: Int, local: InetAddress, localPort: Int): Socket = createSocket(host, port)
    }

    private fun setClient(client: OkHttpClient) = unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), client)

    override fun close() {
        setClient(original)
        unsafe.putObject(unsafe.staticFieldBase(extractorField), unsafe.staticFieldOffset(extractorField), extractorOriginal)
        unsafe.putObject(unsafe.staticFieldBase(repoField), unsafe.staticFieldOffset(repoField), repoOriginal)
        https.stop(0)
    }

    private companion object {
        const val PASS = "stand-in"
    }
}
