/*
 * Acts as an OkHttp Call.Factory that, once configure has run, rewrites each request URL using
 * literal substring rules, validates the result against the allowed ports, tags the request with a
 * Counter, and tracks the call so that close can cancel every live one. Configuration lives in
 * volatile fields, while lock guards started, closed, certificate and activeCalls. configure must
 * run before newCall for rules and tagging to apply, and setCertificateBytes succeeds only after
 * configure and before the first call.
 */
package app.playback

import app.core.holder.TaggedHolder
import app.extractor.RuleParseException
import app.panel.UriValidator
import java.io.Closeable
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

class RuleHttpClient : Call.Factory, Closeable {
    var closed = false
    @Volatile var configured = false
    var started = false
    @Volatile var canceled = false
    @Volatile var baseUrl: HttpUrl? = null
    @Volatile var isHttps: Boolean = false
    var certificate: TaggedHolder? = null
    val activeCalls = LinkedHashSet<Call>()
    val bytesTransferred = AtomicLong()
    @Volatile var rules: Map<String, String> = emptyMap()
    @Volatile var proxyAddress: String? = null
    val lock = Any()
    @Volatile var httpsPorts: Set<Int> = emptySet()
    @Volatile var httpPorts: Set<Int> = emptySet()
    val transferListener = TransferByteCounter(this)
    /** The stream's source resolver that every media request passes through; null for none. */
    @Volatile var sourceResolver: androidx.media3.datasource.ResolvingDataSource.Resolver? = null
    /** Headers set on each call in place of the data source's own (splitHeaders' extra ones). */
    @Volatile var extraHeaders: Map<String, String> = emptyMap()
    /** Released to the player once its first call started; it takes no new headers then. */
    val released: Boolean get() = started

    val client: OkHttpClient by lazy {
        OkHttpClient.Builder().eventListener(CallTracker(this)).build()
    }

    override fun newCall(request: Request): Call {
        // Setting started under the lock is what makes any later setCertificateBytes call fail its
        // check.
        synchronized(lock) { started = true }
        var effective = request
        if (configured) {
            // Rules are read once into a local variable, so a concurrent reassignment cannot swap
            // the map partway through a rewrite.
            val rulesSnapshot = rules
            if (rulesSnapshot.isNotEmpty()) {
                val original = effective.url.toString()
                if (original.length > MAX_URL_LENGTH) throw RuleParseException(3)
                var url = original
                // Apply each rewrite rule, rejecting any result that would exceed the length limit.
                for ((pattern, replacement) in rulesSnapshot) {
                    // An empty pattern would match at every index, so it is rejected outright.
                    if (pattern.isEmpty()) throw RuleParseException(3)
                    var hits = 0
                    // Hits are counted left to right without overlap, the same way String.replace
                    // matches.
                    var index = url.indexOf(pattern)
                    while (index >= 0) {
                        hits++
                        index = url.indexOf(pattern, index + pattern.length)
                    }
                    // The new length is projected before replacing, using Long arithmetic. For
                    // example, a 100-character URL with 3 hits of a 4-character pattern replaced
                    // by 10 characters projects 100 + 3 × 6 = 118. A result above 8192 aborts the
                    // request.
                    val projected = url.length + hits.toLong() * (replacement.length - pattern.length)
                    if (projected < 0 || projected > MAX_URL_LENGTH) throw RuleParseException(3)
                    if (hits > 0) url = url.replace(pattern, replacement)
                }
                // The rewritten URL must pass the same port checks that configure applied to the
                // base URL.
                UriValidator.validateUrl(url, httpsPorts, httpPorts)
                val rebuilt = effective.newBuilder()
                rebuilt.url(url)
                effective = rebuilt.build()
            }
        }
        val underlying = client
        val prepared = if (configured) {
            val builder = effective.newBuilder()
            val counter = Counter()
            counter.count = 0
            builder.tag(Counter::class.java, counter)
            extraHeaders.forEach { (name, value) -> builder.header(name, value) }
            builder.build()
        } else {
            effective
        }
        val call = underlying.newCall(prepared)
        val cancelNow: Boolean
        // This shares the lock with close, so a call created while close runs is cancelled here
        // rather than slipping past close's snapshot.
        synchronized(lock) {
            if (closed) {
                cancelNow = true
            } else {
                activeCalls.add(call)
                cancelNow = false
            }
        }
        if (cancelNow) call.cancel()
        return call
    }

    fun setCertificateBytes(tls: ByteArray?) {
        synchronized(lock) {
            check(configured && !closed && !started)
            certificate = tls?.let { TaggedHolder(it) }
        }
    }

    override fun close() {
        // Calls are copied and cleared under the lock but cancelled outside it. Each failure is
        // caught by runCatching, so one bad call does not stop the others from being cancelled.
        val calls = synchronized(lock) {
            closed = true
            val snap = ArrayList(activeCalls)
            activeCalls.clear()
            snap
        }
        calls.forEach {
            runCatching { it.cancel() }
        }
    }

    fun configure(baseUrl: String, httpsPorts: Set<Int>, httpPorts: Set<Int>) {
        // Stored copies keep later changes to the caller's sets from affecting validation.
        val httpsPortsCopy = httpsPorts.toSet()
        UriValidator.validateUrl(baseUrl, httpsPortsCopy, httpPorts)
        this.httpsPorts = httpsPortsCopy
        this.httpPorts = httpPorts.toSet()
        setBaseUrl(baseUrl)
        // configured becomes true only after validation and setBaseUrl succeed, so a rejected URL
        // leaves rewriting and tagging off.
        configured = true
        this.isHttps = baseUrl.toHttpUrlOrNull()?.isHttps == true
    }

    fun setBaseUrl(url: String) {
        val httpUrl = url.toHttpUrlOrNull()
        requireNotNull(httpUrl)
        // An unparsable URL fails requireNotNull, and a URL carrying user info is refused.
        require(httpUrl.username.isEmpty() && httpUrl.password.isEmpty())
        baseUrl = httpUrl
    }

    companion object {
        private const val MAX_URL_LENGTH = 8192
    }
}
