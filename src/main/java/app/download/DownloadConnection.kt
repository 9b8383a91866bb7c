/*
 * Adapts HttpURLConnection to the app's OkHttpClient. Request properties collect in a
 * case-insensitive map until the first call that needs a response. ensureResponse then builds one
 * GET or HEAD request, copies those headers, the connect and read timeouts and the redirect flag
 * onto a builder, and executes the call once. Every response accessor goes through ensureResponse,
 * so the first one triggers the network call and later ones reuse the cached Response. disconnect
 * may run on another thread: it sets closed, cancels the in-flight call and closes the response,
 * and ensureResponse checks closed before, between and after its steps.
 */
package app.download

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.Proxy
import java.net.URL
import java.util.TreeMap
import java.util.concurrent.TimeUnit

/**
 * [HttpURLConnection] backed by [OkHttpClient] that only supports GET and HEAD requests.
 */
class DownloadConnection(
    url: URL,
    private val client: OkHttpClient
) : HttpURLConnection(url) {
    /**
     * Assigned just before execute so that disconnect on another thread can cancel a call that is
     * still running.
     */
    @Volatile
    private var activeCall: Call? = null

    /**
     * Read on the lock-free fast path of ensureResponse, so writes from the locked path must be
     * visible to other threads.
     */
    @Volatile
    private var response: Response? = null

    /**
     * Never reset once set, so every later ensureResponse throws.
     */
    @Volatile
    private var closed: Boolean = false

    /**
     * The case-insensitive order makes "Range" and "range" share one entry; each entry keeps its
     * values in the order they were added.
     */
    private val requestHeaders: TreeMap<String, MutableList<String>> = TreeMap(String.CASE_INSENSITIVE_ORDER)
    /**
     * Serializes building and executing the request, so two threads asking for the response at
     * once produce a single call.
     */
    private val lock: Any = Any()

    override fun connect() {
        ensureResponse()
    }

    override fun disconnect() {
        // closed is set before cancelling so that an ensureResponse caught between its steps sees
        // it at its next check.
        closed = true
        activeCall?.cancel()
        response?.close()
    }

    override fun usingProxy(): Boolean {
        val proxy = client.proxy
        return proxy != null && proxy.type() != Proxy.Type.DIRECT
    }

    override fun addRequestProperty(key: String, value: String) {
        synchronized(requestHeaders) {
            // Throws IllegalStateException once ensureResponse has set connected, because the
            // headers have already been copied into the request by then.
            check(!connected) { "Already connected" }
            // Appends rather than replaces, so two adds of the same key send that header twice.
            requestHeaders.getOrPut(key) { mutableListOf() } += value
        }
    }

    override fun setRequestProperty(key: String, value: String) {
        synchronized(requestHeaders) {
            check(!connected) { "Already connected" }
            // Drops every earlier value for the key.
            requestHeaders[key] = mutableListOf(value)
        }
    }

    override fun getRequestProperty(key: String): String? {
        return synchronized(requestHeaders) {
            // Returns the most recently added value when a key has several.
            requestHeaders[key]?.lastOrNull()
        }
    }

    override fun getRequestProperties(): Map<String, List<String>> {
        return synchronized(requestHeaders) {
            check(!connected) { "Already connected" }
            // Returns copies of the lists, so callers cannot change the stored headers.
            requestHeaders.mapValues { it.value.toList() }
        }
    }

    override fun getResponseCode(): Int {
        return ensureResponse().code
    }

    override fun getResponseMessage(): String? {
        return ensureResponse().message
    }

    override fun getURL(): URL {
        // Before a response exists this returns the constructor URL; afterwards it returns the URL
        // carried on the response's request. MalformedURLException is wrapped because this
        // override cannot throw a checked exception.
        val request = response?.request?.url ?: return url
        return try {
            request.toUrl()
        } catch (error: MalformedURLException) {
            throw RuntimeException(error)
        }
    }

    override fun getInputStream(): InputStream {
        val resp = ensureResponse()
        // Any code of 400 or higher throws, and the code goes into the message, e.g. 404 gives
        // "download_http_404". The body is then read through getErrorStream.
        if (resp.code >= 400) {
            throw IOException("download_http_${resp.code}")
        }
        // A response without a body, such as a HEAD response, yields an empty stream instead of
        // null.
        return resp.body?.byteStream() ?: ByteArrayInputStream(ByteArray(0))
    }

    override fun getErrorStream(): InputStream? {
        return if (ensureResponse().code >= 400) {
            // This second ensureResponse returns the response cached by the first.
            ensureResponse().body?.byteStream()
        } else {
            null
        }
    }

    override fun getHeaderField(index: Int): String? {
        // Index 0 is the status line. Headers start at 1, so index 1 reads header entry 0, and an
        // index past the last header gives null.
        return if (index == 0) {
            getStatusLine()
        } else {
            val resp = ensureResponse()
            if (index in 1..resp.headers.size) {
                resp.headers.value(index - 1)
            } else {
                null
            }
        }
    }

    override fun getHeaderField(name: String?): String? {
        return if (name == null) {
            getStatusLine()
        } else {
            ensureResponse().header(name, null)
        }
    }

    override fun getHeaderFieldKey(index: Int): String? {
        val resp = ensureResponse()
        // Index 0 gives null here because the status line has no key.
        return if (index in 1..resp.headers.size) {
            resp.headers.name(index - 1)
        } else {
            null
        }
    }

    override fun getHeaderFields(): Map<String?, List<String>> {
        // The status line goes under the null key and the response headers are added after it.
        val fields: MutableMap<String?, List<String>> = mutableMapOf(null to listOf(getStatusLine()))
        fields.putAll(ensureResponse().headers.toMultimap())
        return fields
    }

    fun getStatusLine(): String {
        val resp = ensureResponse()
        // The protocol, code and message are joined with single spaces.
        return "${resp.protocol} ${resp.code} ${resp.message}"
    }

    private fun ensureResponse(): Response {
        // The fast path skips the lock when a response is cached and the connection is open. After
        // a disconnect it falls through to the locked path, which throws.
        response?.takeIf { !closed }?.let { return it }
        synchronized(lock) {
            if (closed) {
                throw IOException("download_connection_closed")
            }
            // Checked again under the lock because another thread may have finished the call while
            // this one waited.
            response?.let { return it }

            // Other methods are rejected before connected is set, so the request properties stay
            // editable after a ProtocolException.
            if (requestMethod !in setOf("GET", "HEAD")) {
                throw ProtocolException("Unsupported download method")
            }
            // Set before the headers are copied, so the setters throw from here on and the copy
            // below sees a fixed set.
            connected = true

            val request = Request.Builder()
            request.url(url.toString())
            // Neither GET nor HEAD sends a body, hence the null.
            request.method(
                requestMethod,
                null
            )
            // Locks the same monitor as the property setters.
            synchronized(requestHeaders) {
                requestHeaders.forEach { (name, values) ->
                    values.forEach { value ->
                        request.addHeader(name, value)
                    }
                }
            }

            // The timeouts, redirect flag and retry setting go on a builder, and a new OkHttpClient
            // is built from it for this single call.
            val builder = client.newBuilder()
            builder.connectTimeout(connectTimeout.toLong(), TimeUnit.MILLISECONDS)
            builder.readTimeout(readTimeout.toLong(), TimeUnit.MILLISECONDS)
            builder.followRedirects(instanceFollowRedirects)
            builder.retryOnConnectionFailure(false)
            val call = builder.build().newCall(request.build())
            // Published before the closed check. A disconnect that comes after this line cancels
            // the call through activeCall, and one that came before is caught by the check below.
            activeCall = call
            if (closed) {
                call.cancel()
                throw IOException("download_connection_closed")
            }

            // Blocks while holding lock, so other callers of ensureResponse wait for this result.
            val resp = call.execute()
            response = resp
            // A disconnect during execute found no response to close, so the response is closed
            // here before throwing.
            if (closed) {
                resp.close()
                throw IOException("download_connection_closed")
            }
            return resp
        }
    }
}
