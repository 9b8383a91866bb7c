/*
 * One Runnable type carries several unrelated jobs, chosen by kind, using two untyped payloads and
 * two Long slots whose meaning depends on the kind. Kinds 0 and 2 send timed player events, and
 * kind 1 reloads a FilterFragment. Kind 4 runs a blocking HTTPS probe over one Network and posts a
 * kind 3 task with the resulting ResolverMode. Kind 3 then applies that result on the main
 * handler. Each task must be built with the constructor matching its kind, or the casts in run
 * fail.
 * Kinds 0 and 2 (ExoPlayer analytics-collector internals, built by no file) are removed.
 */
package app.task2

import okhttp3.Request.Builder as CardOwner
import android.net.Network
import android.os.SystemClock
import android.support.v4.media.session.h_2
import okhttp3.OkHttpClient.Builder as ClientBuilder
import okhttp3.OkHttpClient as HttpClient
import app.network.policy.NetworkPolicyManager
import app.net.request.ResolverMode
import app.network.policy.Route
import app.network.policy.RouteState
import com.garvenix.orgs.data.remote.TrustedTlsProvider
import okhttp3.ConnectionPool as SocketPool
import ui.filter.FilterFragment
import util.CloseableUtils
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSocketFactory
import kotlin.math.min

/**
 * The final request URL of the response must equal this exactly, and redirects are not followed.
 */
private const val DETECT_URL = "https://www.cloudflare.com/cdn-cgi/trace"
private const val MAX_BODY_BYTES = 4096

/**
 * The slots are reused per kind: for kinds 3 and 4, startTime holds the request sequence and
 * endTime holds the generation, not times.
 */
class TaskRunnable private constructor(
    val payloadA: Any?,
    val payloadB: Any?,
    val startTime: Long,
    val endTime: Long,
    val kind: Int
) : Runnable {

    constructor(target: Any?, tag: String, startTime: Long, endTime: Long, kind: Int) :
        this(target, tag as Any?, startTime, endTime, kind)

    constructor(frag: FilterFragment, loadId: Long, sequence: Long, query: String) :
        this(frag, query, loadId, sequence, 1)

    /**
     * Reorders the arguments into the slots kind 3 reads: route into payloadA, mode into payloadB,
     * the sequence into startTime and the generation into endTime.
     */
    constructor(requestSeq: Long, generation: Long, route: Route, mode: ResolverMode) :
        this(route, mode, requestSeq, generation, 3)

    constructor(requestSeq: Long, network: Network, generation: Long, route: Route) :
        this(network, route, requestSeq, generation, 4)

    override fun run() {
        when (kind) {
            1 -> {
                val args = endTime
                val tag = payloadB as String
                val frag = payloadA as FilterFragment
                val gen = startTime
                // The reload is skipped if the binding is gone, the fragment is detached, or a
                // newer generation or request id has replaced the one captured when the task was
                // made.
                if (frag.binding != null && frag.isAdded &&
                    gen == frag.operationQueueHead && args == frag.operationQueue
                ) {
                    frag.loadList(true)
                    frag.loadPosters(true, false, true, tag)
                }
            }
            3 -> {
                val capturedRequestSeq = startTime
                val capturedGeneration = endTime
                val route = payloadA as Route
                val resolverMode = payloadB as ResolverMode
                // Results of an outdated request are dropped.
                if (capturedRequestSeq == NetworkPolicyManager.requestSeq) {
                    // Clears the pending marker only while it still names this probe, so a later
                    // probe's marker survives.
                    if (NetworkPolicyManager.pendingProbeGeneration == capturedGeneration) {
                        NetworkPolicyManager.pendingProbeGeneration = null
                    }
                    // The result is stored only while an activity is held, the generation is
                    // current and the route is unchanged; otherwise it is dropped, though the
                    // marker above may already be cleared.
                    if (NetworkPolicyManager.currentActivity.get() != null &&
                        capturedGeneration == NetworkPolicyManager.generation &&
                        route == NetworkPolicyManager.currentRoute()
                    ) {
                        val result = RouteState(
                            resolverMode, capturedGeneration, SystemClock.elapsedRealtime()
                        )
                        NetworkPolicyManager.routeState = result
                        // Iterating a copy lets a listener add or remove listeners safely, and
                        // updatePolicy runs only after every listener has seen the new routeState.
                        for (listener in NetworkPolicyManager.listeners.toList()) {
                            listener.invoke()
                        }
                        NetworkPolicyManager.updatePolicy()
                    }
                }
            }
            else -> {
                val capturedRequestSeq = startTime
                val network = payloadA as Network
                val capturedGeneration = endTime
                val route = payloadB as Route
                if (capturedRequestSeq == NetworkPolicyManager.requestSeq) {
                    val notif = NetworkPolicyManager.notifier2
                    val builder = ClientBuilder()
                    // Bind all sockets of the probe client to the given network.
                    val socketFactory = network.socketFactory
                    // require throws IllegalArgumentException if the network hands back a TLS
                    // factory; this happens before the try block, so the exception leaves run.
                    require(socketFactory !is SSLSocketFactory) {
                        "socketFactory instanceof SSLSocketFactory"
                    }
                    builder.socketFactory(socketFactory)
                    builder.dns(h_2(network))
                    // Short timeouts with no retries or redirects make a dead network fail fast,
                    // and that failure becomes UNKNOWN in the catch.
                    builder.connectTimeout(3L, TimeUnit.SECONDS)
                    builder.readTimeout(3L, TimeUnit.SECONDS)
                    builder.callTimeout(5L, TimeUnit.SECONDS)
                    builder.retryOnConnectionFailure(false)
                    builder.followRedirects(false)
                    builder.followSslRedirects(false)
                    builder.connectionPool(SocketPool(0, 1L, TimeUnit.SECONDS))
                    val sslFactory = TrustedTlsProvider.getSocketFactory()
                    val trustManager = TrustedTlsProvider.getTrustManager()
                    // TLS settings are applied only when both the factory and the trust manager
                    // are available.
                    if (sslFactory != null && trustManager != null) {
                        builder.sslSocketFactory(sslFactory, trustManager)
                    }

                    val detectClient: HttpClient = builder.build()
                    val dispatcher = detectClient.dispatcher
                    val pool = detectClient.connectionPool
                    val request = CardOwner()
                    request.url(DETECT_URL)
                    request.header("User-Agent", "VideoApp-NetworkCheck/1")
                    request.header("Cache-Control", "no-cache, no-store")

                    val call = detectClient.newCall(request.build())
                    // The finally block clears this slot only if it still holds this call, so a
                    // newer probe's call is left in place.
                    notif.activeCall.set(call)

                    val mode = try {
                        call.execute().use { response ->
                            val body = response.body
                            when {
                                // Anything other than a 200 over TLS from the exact probe URL
                                // counts as UNKNOWN; a null handshake means the reply did not
                                // arrive over TLS.
                                response.code != 200 || response.handshake == null ||
                                        response.request.url.toString() != DETECT_URL ->
                                    ResolverMode.UNKNOWN
                                body == null ->
                                    ResolverMode.UNKNOWN
                                // A negative declared length passes this check, so the read loop
                                // below is what bounds such bodies.
                                body.contentLength() > MAX_BODY_BYTES.toLong() ->
                                    ResolverMode.UNKNOWN
                                else -> {
                                    val out = ByteArrayOutputStream()
                                    // Reads at most one byte past the limit.
                                    body.byteStream().use { input ->
                                        val buf = ByteArray(512)
                                        // Example: after eight full 512-byte reads, out holds 4096
                                        // bytes. The next read asks for min(512, 4097 - 4096) = 1
                                        // byte. At 4097 bytes the loop stops, and such a body
                                        // yields UNKNOWN instead of being parsed.
                                        while (out.size() <= MAX_BODY_BYTES) {
                                            val r = input.read(
                                                buf, 0,
                                                min(buf.size,
                                                    MAX_BODY_BYTES + 1 - out.size())
                                            )
                                            if (r < 0) break
                                            out.write(buf, 0, r)
                                        }
                                    }
                                    if (out.size() > MAX_BODY_BYTES) ResolverMode.UNKNOWN
                                    else CloseableUtils.parseTrace(out.toByteArray())
                                }
                            }
                        }
                    } catch (_: Exception) {
                        ResolverMode.UNKNOWN
                    } finally {
                        notif.activeCall.compareAndSet(call, null)
                        // Each probe builds its own client, so its idle connections and dispatcher
                        // executor are released here whether or not the call succeeded.
                        pool.evictAll()
                        dispatcher.executorService.shutdown()
                    }
                    // The outcome goes back as a kind 3 task on the main handler, which applies it
                    // only if the request sequence is still current.
                    NetworkPolicyManager.mainHandler.post(
                        TaskRunnable(capturedRequestSeq, capturedGeneration, route, mode)
                    )
                }
            }
        }
    }
}
