/*
 * Performs one HTTP GET or POST and follows redirects by hand, under a single deadline that covers
 * every hop. The shared client refuses cookies, proxies, automatic redirects and retries. Each hop
 * derives a per-call client whose timeouts come from the remaining time, registers the call so
 * close() can cancel it, and suspends until the enqueued callback resumes the coroutine. Redirects
 * are followed only within the hop limit, never from HTTPS to HTTP, for POST only on 307/308 to
 * the same origin, and with headers trimmed when the origin changes.
 */
package app.panel

import okhttp3.Request
import app.download.DiskCacheWrapper
import app.extractor.RequestInterceptor
import com.garvenix.orgs.data.remote.TrustedTlsProvider
import java.io.Closeable
import java.net.Proxy
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.CookieJar
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

internal class HttpFetcher(
    val clock: () -> Long,
) : Closeable {
    /**
     * Set once by close(). The fetch loop checks it before each hop, and the request setup checks
     * it again after a call is registered.
     */
    val closed = AtomicBoolean(false)
    /**
     * A thread-safe set of the calls in flight, so close() can cancel them from any thread.
     */
    @JvmField
    val calls = Collections.newSetFromMap(ConcurrentHashMap<Call, Boolean>())

    /**
     * Redirects are switched off here because fetch applies its own redirect policy on each hop.
     * The custom TLS setup is used only when both the socket factory and the trust manager are
     * non-null.
     */
    private val client =
        OkHttpClient.Builder().apply {
            cookieJar(CookieJar.NO_COOKIES)
            proxy(Proxy.NO_PROXY)
            dns(UriValidator.dns)
            followRedirects(false)
            followSslRedirects(false)
            retryOnConnectionFailure(false)
            val factory = TrustedTlsProvider.getSocketFactory()
            val trustManager = TrustedTlsProvider.getTrustManager()
            if (factory != null && trustManager != null) {
                sslSocketFactory(factory, trustManager)
            }
            addInterceptor(RequestInterceptor(1))
        }.build()

    suspend fun fetch(params: TransportDescriptor): DeviceSourceResponse {
        // The deadline is the earlier of params.id and now plus readTimeout. For example, with
        // clock 1000, readTimeout 5000 and id 4000, the deadline is 4000.
        val overallDeadline = minOf(params.id, clock() + params.readTimeout)
        var url = params.url
        var headers = params.headers
        var redirects = 0

        while (true) {
            if (closed.get()) throw CancellationException("Device source closed")
            // Once the deadline passes, the loop stops and the method ends with a 408 exception.
            if (clock() >= overallDeadline) break

            // The URL is validated again on every hop. The result is also used to resolve relative
            // Location values and to compare schemes and origins.
            val requestUri = UriValidator.validateUrl(url)
            val response = suspendCancellableCoroutine<FetchResult> { continuation ->
                val state = SourceHeaders(params.extra)
                val requestBuilder = Request.Builder()
                    .url(url)
                    .tag(SourceHeaders::class.java, state)

                headers.forEach { (name, value) -> requestBuilder.header(name, value) }
                // For POST, a caller-supplied content-type header must equal params.contentType,
                // and that value must parse as a media type. Otherwise InvalidResponseException is
                // thrown.
                if (params.tag == "POST") {
                    val expectedContentType = headers["content-type"]
                    val requiredContentType = params.contentType
                    if (expectedContentType != null && expectedContentType != requiredContentType) {
                        throw InvalidResponseException()
                    }
                    val body = params.body ?: ByteArray(0)
                    val mediaType = requiredContentType?.toMediaTypeOrNull()
                        ?: throw InvalidResponseException()
                    requestBuilder.method(
                        "POST",
                        body.toRequestBody(mediaType, 0, body.size),
                    )
                } else {
                    requestBuilder.get()
                }
                val allowedRedirectHeaders = headers.keys
                val callClient = client.newBuilder().apply {
                    // Every timeout is the time left, with a floor of 1 ms. For example, with a
                    // deadline of 4000 and a clock of 3500 the timeouts are 500 ms, and the
                    // connect timeout is also capped by params.connectTimeout.
                    connectTimeout(minOf(params.connectTimeout, maxOf(overallDeadline - clock(), 1L)), TimeUnit.MILLISECONDS)
                    readTimeout(maxOf(overallDeadline - clock(), 1L), TimeUnit.MILLISECONDS)
                    writeTimeout(maxOf(overallDeadline - clock(), 1L), TimeUnit.MILLISECONDS)
                    callTimeout(maxOf(overallDeadline - clock(), 1L), TimeUnit.MILLISECONDS)
                    addInterceptor(BadgeDetails(allowedRedirectHeaders))
                }
                val request = requestBuilder.build()
                val call = callClient.build().newCall(request)
                // The call is registered before the closed flag is checked again. This way a
                // close() that runs between the loop check and this point still cancels the call.
                calls.add(call)
                continuation.invokeOnCancellation { call.cancel() }
                if (closed.get()) call.cancel()
                // The callback object receives the continuation, params, state and deadline so it
                // can resume this coroutine with a FetchResult.
                call.enqueue(
                    DiskCacheWrapper().also {
                        it.helper = this
                        it.entries = continuation
                        it.lock = params
                        it.state = state
                        it.generation = overallDeadline
                    },
                )
            }

            val statusCode = response.response.code
            // A response is returned as-is if it is not a redirect status, has no Location, or
            // allowCache is false.
            if (
                statusCode !in setOf(301, 302, 303, 307, 308) ||
                response.location == null ||
                !params.allowCache
            ) {
                return response.response
            }
            // With retries set to 3, the fourth redirect is rejected.
            if (redirects >= params.retries) throw NetworkPolicyRejectedException()
            redirects++
            url = try {
                // Resolution failures are turned into a policy rejection.
                requestUri.resolve(response.location).toString()
            } catch (e: Exception) {
                throw NetworkPolicyRejectedException()
            }
            val redirectUri = UriValidator.validateUrl(url)
            // Never follow a redirect from HTTPS down to plain HTTP
            if (requestUri.scheme.equals("https", ignoreCase = true) &&
                !redirectUri.scheme.equals("https", ignoreCase = true)
            ) {
                throw NetworkPolicyRejectedException()
            }
            // Only 307 and 308 keep the method and body, so a POST follows nothing else, and only
            // to the same origin.
            if (
                params.tag == "POST" &&
                (
                    statusCode !in setOf(307, 308) ||
                        !UriValidator.isSameOrigin(requestUri, redirectUri)
                    )
            ) {
                throw NetworkPolicyRejectedException()
            }
            // Only harmless headers are forwarded to another origin
            if (!UriValidator.isSameOrigin(requestUri, redirectUri)) {
                // The filtering builds on earlier hops, so headers dropped once stay dropped. Keys
                // are compared in lowercase.
                headers = headers.filterKeys { key ->
                    key.lowercase(Locale.US) in setOf(
                        "user-agent",
                        "accept",
                        "accept-encoding",
                        "cache-control",
                        "pragma",
                        "range"
                    )
                }
            }
        }

        throw PublicSourceUnavailableException(408, true)
    }

    override fun close() {
        // The flag is set first so that loops and newly created calls see it. The calls are then
        // cancelled from a snapshot copy of the set.
        closed.set(true)
        calls.toList().forEach(Call::cancel)
        calls.clear()
    }
}
