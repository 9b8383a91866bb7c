package com.garvenix.orgs.data.remote

import admission.AdmissionBypass
import admission.AdmissionState
import android.os.Build
import android.os.SystemClock
import http.awaitResponse
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.coroutines.coroutineContext
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import app.ads.SessionRegistry
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.Interceptor
import okhttp3.Response
import app.library.AuthStatus
import auth.RetryTag
import app.library.GuardController
import app.library.SessionManager
import app.library.SessionStore
import app.library.UpdateGate
import app.panel.NativeCatalogueCodec
import transport.TransportThrottle
import urls.UrlRebase
import app.util2.ViewHelper

object ApiClient {

    /**
     * Lazy because client is declared further down, and a plain initializer here would run before
     * client is set during object initialization. It resolves to the same client instance, so
     * getClientNoRetry callers share its interceptors, timeouts and connection pool.
     */
    private val clientNoRetry: OkHttpClient by lazy {
        client
    }

    private val FORM_MEDIA_TYPE = "application/x-www-form-urlencoded; charset=UTF-8".toMediaType()

    private val headerInterceptor = HeaderInterceptor(0)

    /**
     * Interceptors run in the order they are added. The header interceptor and GuardInterceptor(0)
     * wrap the whole call, while GuardInterceptor(1) sees each network exchange. callTimeout(25 s)
     * caps the whole call, including any connection retries that retryOnConnectionFailure allows.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .dns(DnsOverHttpsResolver)
        .cache(DnsOverHttpsResolver.sharedClientCache)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .followSslRedirects(false)
        .addInterceptor(headerInterceptor)
        .also { builder ->
            val factory = TrustedTlsProvider.getSocketFactory()
            val trust = TrustedTlsProvider.getTrustManager()
            // The custom socket factory is installed only when both the factory and its trust
            // manager are available. If either is null, the builder keeps the platform default TLS
            // setup.
            if (factory != null && trust != null) {
                builder.sslSocketFactory(factory, trust)
            }
        }
        .addInterceptor(GuardInterceptor(0))
        .addNetworkInterceptor(GuardInterceptor(1))
        .build()

    /**
     * Also resolves lazily to the same client instance, so sendRequest with useAuthClient = true
     * uses the same configuration as the default path.
     */
    private val clientAuth: OkHttpClient by lazy {
        client
    }

    /**
     * Speech replies carry synthesized audio of up to about 4 MB, so they go through the same
     * client with longer read and call limits.
     */
    val speechClient: OkHttpClient by lazy {
        client.newBuilder().readTimeout(60, TimeUnit.SECONDS).callTimeout(90, TimeUnit.SECONDS).build()
    }

    /**
     * Computed once and capped at 200 characters, so every request from this object sends an
     * identical User-Agent.
     */
    private val userAgentValue: String by lazy { AppIdentity.userAgent.take(200) }
    /**
     * Holds at most one prefetched result per url. fetchShared adds entries and removes each one
     * when it consumes it.
     */
    private val pendingRequests = ConcurrentHashMap<String, PendingRequest>()

    /**
     * SupervisorJob keeps one failed prefetch from cancelling the others that share this scope.
     * Dispatchers.IO keeps the blocking network work off the caller's thread.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val responseCache: ResponseCache by lazy { ResponseCache() }

    suspend fun refreshRemoteState() = withContext(Dispatchers.IO, RemoteStateTask(2))

    /**
     * SHA-256 hex digest of the linked account id.
     */
    fun hashDeviceId(): String {
        // Each byte becomes two lowercase hex digits, and Java formats negative bytes as unsigned.
        // A SHA-256 digest therefore always yields 64 characters, even for an empty id.
        val bytes = SessionStore.getUserId().toByteArray(Charsets.UTF_8)
        val hashBytes = MessageDigest.getInstance("SHA-256").digest(bytes)
        return hashBytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * All three parts must match. An http and an https url on the same host count as different
     * origins.
     */
    fun sameOrigin(a: HttpUrl, b: HttpUrl): Boolean = a.scheme == b.scheme && a.host == b.host && a.port == b.port

    fun originOf(url: HttpUrl): String? {
        return if (isTrustedUrl(url)) {
            url.newBuilder().encodedPath("/").query(null).fragment(null).build().toString().removeSuffix("/")
        } else {
            null
        }
    }

    suspend fun clientForRefreshWithTimeout(request: Request, timeoutMs: Long): Panel.Res {
        // The epoch and session key are taken before the call so the result can be checked against
        // a logout or session change that happens while it is in flight.
        val epoch = SessionStore.sessionGeneration
        val sessionToken = SessionStore.getSessionKey()
        return try {
            val call = client.newCall(request)
            // The per-call timeout is clamped to 250–25,000 ms, so 100 becomes 250 and 60,000
            // becomes 25,000.
            call.timeout().timeout(timeoutMs.coerceIn(250L, 25_000L), TimeUnit.MILLISECONDS)
            val response = awaitResponse(call, null)
            // If the session epoch moved during the call, the response belongs to an old session
            // and is replaced by an empty 409.
            if (epoch != SessionStore.sessionGeneration) {
                return Panel.Res(409, "")
            }
            // Error statuses reach GuardController and UpdateGate only when the session key is
            // unchanged and the final url passes isTrustedUrl. Successful refresh responses are
            // not passed to them here.
            if (sessionToken == SessionStore.getSessionKey() && isTrustedUrl(response.url)) {
                val code = response.code
                if (code >= 400) {
                    GuardController.handleBannedStatus(code, response.headers["X-SD-Warning-Msg"], response.headers["X-SD-Guard"])
                    GuardController.handleErrorBody(response.code, response.body)
                    UpdateGate.applyFromPayload(response.body)
                }
            }
            Panel.Res(response.code, response.body, originOf(response.url), retryAfter = response.headers["Retry-After"])
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Panel.Res(-1, "")
        }
    }

    /**
     * Builds a query string: key=value&key2=value2
     */
    fun Map<String, String>.toQueryString(): String {
        // Entries are joined in the map's iteration order, and an empty map yields an empty
        // string.
        return entries.joinToString("&") { "${CryptoEngine.encodeURIComponent(it.key)}=${CryptoEngine.encodeURIComponent(it.value)}" }
    }

    /** On sign-out nothing fetched for the old session is served again. */
    fun reset() = clearCaches().also { RemoteRepository.dropSession() }

    /** One companion-ai call for the session it was started under. */
    suspend fun companion(endpoint: String, sessionKey: String, payload: JSONObject): Panel.Res =
        CompanionRequest2(endpoint, sessionKey, payload).run()

    /** The companion config read from the configured origin. */
    suspend fun requestResult(url: HttpUrl): Panel.Res = ConfigFetch(url).run()

    fun clearCaches() {
        pendingRequests.clear()
        responseCache.clear()
        // The repository cache is cleared while holding its own monitor, unlike the two caches
        // above.
        synchronized(RemoteRepository.cache) {
            RemoteRepository.cache.clear()
        }
    }

    /**
     * Adds the device, OS and app identification headers.
     */
    fun addDeviceHeaders(builder: Request.Builder) {
        // header() replaces any earlier value with the same name, so calling this twice on one
        // builder does not duplicate headers.
        builder.header("X-KC-Device-ID", SessionStore.getDeviceId())
        val deviceName = SessionStore.getDeviceModel()
        if (!deviceName.isBlank()) {
            builder.header("X-KC-Device-Name", deviceName)
        }
        // Characters below space are removed and the value is cut to 20 characters. Because of the
        // prefix, the value is at least "Android ".
        val os = ("Android " + (Build.VERSION.RELEASE ?: "").trim()).filter { it >= ' ' }.take(20)
        if (!os.isBlank()) {
            builder.header("X-KC-OS", os)
        }
        // The numeric build code here must stay equal to the one sent in X-SD-Ver below.
        builder.header("X-KC-App-Version", "161")
        builder.header("X-KC-App-Version-Name", "5.84")
        builder.header("X-KC-Client", "app")
        val manufacturer = (Build.MANUFACTURER ?: "").trim()
        val model = (Build.MODEL ?: "").trim()
        // Joined with '|' and stripped of control characters; for parts s, m, x and i the header
        // is s|m|x|i. X-SD-Model below sends the device name even when it is blank, unlike
        // X-KC-Device-Name.
        val device = listOf(SessionStore.getAndroidId(), manufacturer, model, SessionStore.getInstallId())
            .joinToString("|")
            .filter { it >= ' ' }
        builder.header("X-SD-Device", device.take(200))
        builder.header("X-SD-Stable", SessionStore.getAndroidId())
        builder.header("X-SD-Install", SessionStore.getInstallId())
        builder.header("X-SD-Model", SessionStore.getDeviceModel())
        builder.header("X-SD-Ver", "161")
        builder.header("X-SD-Sig", SessionStore.getAppSignatureHash())
    }

    fun urlEncode(value: String): String {
        return try {
            // URLEncoder form-encodes spaces as '+', and a literal plus is already %2B, so the
            // replace only touches spaces. For example, a b+c becomes a%20b%2Bc. If encoding
            // throws, the raw value is returned.
            URLEncoder.encode(value, "UTF-8").replace("+", "%20")
        } catch (e: Exception) {
            value
        }
    }

    suspend fun loadPage(url: String) = withContext(Dispatchers.IO, PageTask(url))

    suspend fun loadResource(url: String) = withContext(Dispatchers.IO, ResourceTask(url))

    internal fun getClientNoRetry(): OkHttpClient = clientNoRetry

    /** The shared client with the device headers, the trusted roots and the guard. */
    fun httpClient(): OkHttpClient = client

    fun getUserAgent(): String {
        return userAgentValue
    }

    fun isAppealPath(path: String): Boolean {
        // A substring test, so a marker anywhere in the string matches, including in a query.
        return path.contains("/appeal/send/") || path.contains("/appeal/status/") || path.contains("/appeal/seen/")
    }

    /**
     * True when the url is HTTPS and has the same origin as the current HTTPS base url.
     */
    fun isTrustedUrl(url: HttpUrl): Boolean {
        // An unparseable base url makes every url fail this check.
        val base = ServerConfigManager.current.baseUrl().toHttpUrlOrNull() ?: return false
        return base.isHttps && url.isHttps && sameOrigin(url, base)
    }

    suspend fun postForm(url: String, form: Map<String, String>) =
        withContext(Dispatchers.IO) { FormPostTask(url, form).run() }

    // CommentLikeRequest's form post: the ExtractorSettings tag lets RegistryGuard send it once more after a
    // registry rejection; the device headers go only when asked, redirects are followed only when allowed.
    fun encodeForm(params: Map<String, String>): String = params.toQueryString()

    suspend fun postForm(url: String, body: String, allowRedirects: Boolean, includeStableIdentity: Boolean): Panel.Res =
        withContext(Dispatchers.IO) {
            val epoch = SessionStore.sessionGeneration
            val session = SessionStore.getSessionKey()
            val builder = Request.Builder().url(url).header("User-Agent", getUserAgent())
                .post(body.toRequestBody(FORM_MEDIA_TYPE)).tag(ExtractorSettings::class.java, ExtractorSettings())
            if (includeStableIdentity) addDeviceHeaders(builder)
            if (session.isNotBlank()) builder.header("X-KC-Session", session)
            val configured = client.newBuilder().followRedirects(allowRedirects).followSslRedirects(allowRedirects).build()
            try {
                withAdmission(builder.build(), ServerRelayFetch(configured, epoch, session, url)::invoke)
            } catch (e: IOException) {
                Panel.Res(-1, "", transportFailure = true)
            }
        }

    suspend fun getWithTimeout(url: String, params: Map<String, String>, defaultTimeout: Long, isPostJson: Boolean) =
        withContext(Dispatchers.IO, TimedGetTask(url, params, isPostJson, defaultTimeout))

    /**
     * A plain GET with a 7,000 ms timeout.
     */
    suspend fun getWithDefaultTimeout(url: String, params: Map<String, String>) =
        getWithTimeout(url, params, 7_000L, false)

    suspend fun postJsonBody(url: String, json: JSONObject, retry: Boolean, sessionToken: String?) =
        withContext(Dispatchers.IO) { JsonPostTask(url, json, sessionToken, retry).run() }

    /** A diagnostics upload: posted for the given owner key, which GuardInterceptor checks. */
    suspend fun postJson(url: String, json: JSONObject, retry: Boolean, diagnosticsOwner: String) =
        withContext(Dispatchers.IO) { JsonPostTask(url, json, null, retry, diagnosticsOwner).run() }

    suspend fun postFormFields(url: String, sessionToken: String, fields: Map<String, String>) =
        withContext(Dispatchers.IO, PostFieldsTask(url, sessionToken, fields))

    suspend fun fetchUrl(url: HttpUrl) = withContext(Dispatchers.IO, UrlTask(url))

    /**
     * Runs the request through the admission gate when it targets the current base url.
     */
    suspend fun withAdmission(request: Request, block: suspend (Request) -> Panel.Res): Panel.Res {
        // With no parseable base url, the request goes straight to block and never passes the
        // admission gate.
        val baseUrl = ServerConfigManager.current.baseUrl().toHttpUrlOrNull() ?: return block(request)
        // Requests tagged with AdmissionBypass skip both the session check and the gate.
        if (request.tag(AdmissionBypass::class.java) != null) {
            return block(request)
        }
        if (RegistryGuard.isProtectedRequest(request, baseUrl)) {
            val requestSession = request.header("X-KC-Session")
            // For gated requests, the X-KC-Session header set in sendRequest must still equal the
            // current session key, with a missing header treated as empty. Otherwise the request
            // is answered with an empty 409 and never sent.
            if ((requestSession ?: "") != SessionStore.getSessionKey()) {
                return Panel.Res(409, "")
            }
        }
        // The fingerprint is taken before execute so the pending-admission bookkeeping below runs
        // only if the session is unchanged.
        val fingerprint = AdmissionState.sessionFingerprint()
        val res = RegistryGuard.intercept(
            request,
            baseUrl,
            AdmissionState::admissionBinding,
            { RegistryPrefetch().run() },
            AdmissionState::contentRequired,
            AdmissionState::sessionFingerprint,
            AdmissionState::noteAdmissionRequired,
            AdmissionWait(),
            block
        )
        if (fingerprint == AdmissionState.sessionFingerprint() && RegistryGuard.isProtectedRequest(request, baseUrl)) {
            val blockedBody = RegistryGuard.pendingResponse().body
            // The response counts as relevant if it ended at the base origin or if its body is
            // exactly the gate's blocked body.
            val matchesOrigin = res.finalTrustedOrigin == originOf(baseUrl) || res.body == blockedBody
            val blockedWithoutOrigin = res.finalTrustedOrigin == null && res.body == RegistryGuard.pendingResponse().body
            val admissionError = RegistryGuard.isRegistryRejection(res.code, res.body)
            // Sets a pending admission only when the gate says content is required and the
            // response is an admission error, or the blocked body came back with no origin.
            if (matchesOrigin && AdmissionState.contentRequired() && (admissionError || blockedWithoutOrigin)) {
                val guarded = RegistryGuard.isProtectedRead(request, baseUrl)
                AdmissionGate.pending.value = PendingAdmission(fingerprint, guarded)
            } else if (res.ok) {
                val pending = AdmissionGate.pending.value
                // Only a pending admission owned by this same fingerprint is resolved, so one left
                // by another session stays in place.
                if (pending != null && pending.owner == fingerprint) {
                    AdmissionGate.resolve(pending)
                }
            }
        }
        return res
    }

    suspend fun fetchCached(url: String, timeoutMs: Long, allowStale: Boolean): Panel.Res {
        // The url is resolved against the server config first. A cached result never carries an
        // origin, so finalTrustedOrigin is null.
        val cached = responseCache.fetch(ServerConfigManager.buildApiUrl(url), timeoutMs, allowStale)
        return Panel.Res(cached.code, cached.body, null, cached.fromCache, cached.stale)
    }

    suspend fun sendWithRetry(url: String, body: String?, retry: Boolean = true, useAuthClient: Boolean = false): Panel.Res {
        // These snapshots of endpoint, base, token, epoch and start time are what later checks
        // compare against to detect a session change or a base switch.
        val endpoint = ServerConfigManager.current
        val base = endpoint.baseUrl()
        val token = endpoint.token
        val epoch = SessionStore.sessionGeneration
        val started = SystemClock.elapsedRealtime()
        val baseUrl = base.toHttpUrlOrNull()
        // The probe is built only to classify the url and is never sent. A malformed url makes it
        // null, and the first response is then returned unchanged.
        val probe = runCatching { Request.Builder().url(url).get().build() }.getOrNull()
        // Gated GETs wait until the repository is ready. POSTs do not wait.
        if (baseUrl != null && probe != null && RegistryGuard.isProtectedRequest(probe, baseUrl) && body == null) {
            RemoteRepository.awaitReady()
        }
        if (epoch != SessionStore.sessionGeneration) {
            return Panel.Res(409, "")
        }
        val session = SessionStore.getSessionKey()
        // While failover serves from a url other than the primary, a background probe is launched
        // without waiting for it.
        if (ServerConfigManager.current.endpoints.failoverEnabled && ServerConfigManager.current.baseUrl() != ServerConfigManager.current.endpoints.primary) {
            if (ServerConfigManager.current.endpoints.failoverEnabled) {
                scope.launch { ConnectionCheckTask().run() }
            }
        }
        // sendRequest reads the session key itself, so a resend picks up a session renewed in
        // between.
        var res = sendRequest(url, body, retry, useAuthClient)
        if (epoch != SessionStore.sessionGeneration) {
            return Panel.Res(409, "")
        }
        if (baseUrl == null || probe == null) {
            return res
        }

        // A changed or rejected session gets one more attempt without a body.
        if (body == null && RegistryGuard.isProtectedRead(probe, baseUrl) && ServerConfigManager.current.baseUrl() == base &&
            !session.isBlank() && !SessionStore.getRefreshKey().isBlank()
        ) {
            // The retry is forced when the session changed and the answer was an empty 409 or a
            // same-origin admission error. The && binds tighter than ||. A same-origin session
            // error asks the repository to renew instead, and its result decides the retry.
            val sessionUnchanged = session == SessionStore.getSessionKey()
            val sameOrigin = res.finalTrustedOrigin == originOf(baseUrl)
            val sessionRejected = sameOrigin && RegistryGuard.isAccountSessionInvalid(res.code, res.body)
            val retryNeeded = if (!sessionUnchanged && (res.code == 409 && res.body.isEmpty() ||
                    sameOrigin && RegistryGuard.isRegistryRejection(res.code, res.body))
            ) {
                true
            } else if (sessionRejected) {
                RemoteRepository.renewSession(session, true)
            } else {
                false
            }
            if (retryNeeded) {
                // The resend is abandoned if the session epoch or the base url moved meanwhile.
                if (epoch != SessionStore.sessionGeneration || ServerConfigManager.current.baseUrl() != base) {
                    return Panel.Res(409, "")
                }
                res = sendRequest(url, null, retry, useAuthClient)
            }
        }

        if (epoch != SessionStore.sessionGeneration) {
            return Panel.Res(409, "")
        }
        // A request with a body is never resent or moved to another base by the code below.
        if (body != null) {
            return res
        }
        // Only gated GETs under the original base go on to failover or retry, and none do while
        // the guard is blocked or the inspector is locked.
        if (!RegistryGuard.isProtectedRead(probe, baseUrl) || !UrlRebase.isUnder(probe.url.toString(), base) ||
            GuardController.isBanned || UpdateGate.active
        ) {
            return res
        }
        val onSameBase = ServerConfigManager.current.baseUrl() == base
        // Only a 503 that did not end at the base origin is parsed. A non-JSON body counts as not
        // pending.
        val accountPending = if (res.finalTrustedOrigin == null && res.code == 503) {
            runCatching {
                setOf("account_session_pending", "registry_connection_pending")
                    .contains(JSONObject(res.body).optString("error"))
            }.getOrDefault(false)
        } else {
            false
        }
        if (accountPending) {
            // While an account is pending, the response is returned as is unless the link status
            // is IDLE, READY or TEMPORARY.
            if (SessionManager.currentState().kind !in setOf(AuthStatus.IDLE, AuthStatus.READY, AuthStatus.TEMPORARY)) {
                return res
            }
        }
        val code = res.code
        // Auth, lock, upgrade and rate-limit statuses are final unless the account is pending.
        if ((code == 401 || code == 403 || code == 423 || code == 426 || code == 429) && !accountPending) {
            return res
        }
        if (onSameBase) {
            val status = res.code
            // On the same base, any real status outside 502–504 is final. Code -1 and 502–504
            // continue.
            if (status != -1 && status !in 502..504 && !accountPending) {
                return res
            }
        }
        // Transport failures and pending accounts always count as transient. Otherwise only
        // 502–504 from the base origin count.
        val transient = if (!res.transportFailure && !accountPending) {
            res.finalTrustedOrigin == originOf(baseUrl) && res.code in 502..504
        } else {
            true
        }
        // A base already changed elsewhere counts as switched. tryFailover is called only when the
        // base is unchanged and the failure is transient.
        val switched = !onSameBase || transient && ConnectionRouter.connections.tryFailover(base, epoch)

        if (!switched) {
            // Retry transient failures with jitter inside the remaining time budget.
            if (!retry || accountPending) {
                return res
            }
            val status = res.code
            val elapsed = SystemClock.elapsedRealtime() - started
            // A retry needs no Retry-After, elapsed time of at most 18,000 ms, and either code -1
            // or a 502–504 within the first 3,000 ms. At 2,000 ms with a 503, the budget is
            // min(12,000, 26,500) = 12,000. At 17,000 ms with -1, it is min(12,000, 11,500) =
            // 11,500. At 5,000 ms with a 503, there is no retry.
            val budget: Long? = if (res.retryAfter == null && elapsed in 0L..18_000L &&
                (status == -1 || status in setOf(502, 503, 504) && elapsed <= 3_000L)
            ) {
                val remaining = minOf(12_000L, 28_500L - elapsed)
                if (remaining < 4_000L) null else remaining
            } else {
                null
            }
            if (budget == null) {
                return res
            }
            // The upper bound is exclusive, so the jitter is 650–1,300 ms.
            delay(Random.nextLong(650L, 1301L))
            if (epoch != SessionStore.sessionGeneration) {
                return Panel.Res(409, "")
            }
            if (ServerConfigManager.current.baseUrl() != base || GuardController.isBanned || UpdateGate.active) {
                return res
            }
            // The retry is cut off at the budget, and the first response is returned if the budget
            // runs out.
            return withTimeoutOrNull(budget, RetryFetch(url, useAuthClient, budget)) ?: res
        }

        // The base url changed: replay the request against the new base.
        if (epoch != SessionStore.sessionGeneration) {
            return Panel.Res(409, "")
        }
        // A replay happens only if the base really changed and the current route accepts the new
        // base.
        val current = ServerConfigManager.current
        val currentBase = current.baseUrl()
        val currentToken = current.token
        if (currentBase == base || !ServerConfigManager.current.endpoints.accepts(currentBase)) {
            return res
        }
        var rebased: String? = null
        if (UrlRebase.isUnder(url, base)) {
            // When the token is unchanged, the rebased url is used as is. When it changed, the old
            // token segment must be swapped or there is no replay.
            rebased = ViewHelper.rebaseUrl(url, base, currentBase)
            if (rebased != null && token != currentToken) {
                val uri = URI(rebased)
                val basePath = URI(currentBase).rawPath
                val path = uri.rawPath
                // Reset first, so any failure of the swap leaves no url to replay.
                rebased = null
                // Swap the previous token segment for the current one.
                if (path.startsWith(basePath) && path.endsWith('/') &&
                    Pattern.compile("[A-Za-z0-9._~-]{1,256}").matcher(currentToken).matches() &&
                    currentToken != "." && currentToken != ".."
                ) {
                    // For base path /api/ and path /api/x/OLD/feed/, the segments are x, OLD and
                    // feed. Index 1 holds OLD, which must equal the old token, and the last
                    // segment must be non-empty. The result is /api/x/NEW/feed/ with the query
                    // kept.
                    val segments = path.removePrefix(basePath).dropLast(1).split('/').toMutableList()
                    val index = segments.lastIndex - 1
                    if (index >= 1 && segments[index] == token && segments.last().isNotEmpty()) {
                        segments[index] = currentToken
                        val query = uri.rawQuery?.let { "?$it" } ?: ""
                        rebased = URI(
                            uri.scheme + "://" + uri.rawAuthority + basePath + segments.joinToString("/") + "/" + query
                        ).toASCIIString()
                    }
                }
            }
        }
        if (rebased == null) {
            return res
        }
        // The replay is a GET without a body, sent against the new base.
        return sendRequest(rebased, null, retry, useAuthClient)
    }

    suspend fun uploadFile(
        url: String,
        fieldName: String,
        fileBytes: ByteArray,
        fileName: String,
        contentType: String,
        formFields: Map<String, String>,
        headers: Map<String, String> = emptyMap()
    ): Panel.Res {
        return try {
            val epoch = SessionStore.sessionGeneration
            // The file part comes first, followed by the form fields in the map's iteration order.
            val multipartBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(fieldName, fileName, fileBytes.toRequestBody(contentType.toMediaType(), 0, fileBytes.size))

            formFields.forEach { (key, value) -> multipartBody.addFormDataPart(key, value) }
            val multipart = multipartBody.build()

            val builder = Request.Builder().url(url)
                .header("User-Agent", getUserAgent())
                .header("Accept", "application/json, text/plain, */*")
            addDeviceHeaders(builder)
            headers.forEach { (key, value) -> builder.header(key, value) }

            val sessionToken = SessionStore.getSessionKey()
            if (!sessionToken.isBlank()) {
                builder.header("X-KC-Session", sessionToken)
            }
            builder.method("POST", multipart)

            val response = awaitResponse(client.newCall(builder.build()), null)
            val body = response.body
            // A session change during the upload discards the response as an empty 409.
            if (epoch != SessionStore.sessionGeneration) {
                return Panel.Res(409, "")
            }
            if (sessionToken == SessionStore.getSessionKey() && isTrustedUrl(response.url)) {
                GuardController.handleBannedStatus(response.code, response.headers["X-SD-Warning-Msg"], response.headers["X-SD-Guard"])
                UpdateGate.applyFromPayload(body)
                GuardController.handleErrorBody(response.code, body)
                val code = response.code
                // A success counts for GuardController only if neither the request url nor the final
                // url is an appeal path.
                if (code in 200..299 && !isAppealPath(url) && !isAppealPath(response.url.toString())) {
                    GuardController.clearIndependentIfUnblocked()
                }
            }
            Panel.Res(response.code, body, originOf(response.url), retryAfter = response.headers["Retry-After"])
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // Catches every Throwable and, unlike sendRequest, never sets transportFailure, so
            // failover logic treats an upload failure as non-transient.
            Panel.Res(-1, "")
        }
    }

    suspend fun sendRequest(
        url: String,
        body: String?,
        retry: Boolean,
        useAuthClient: Boolean = false,
        longTimeout: Boolean = false,
        timeoutOverrideMs: Long? = null
    ): Panel.Res {
        try {
            val epoch = SessionStore.sessionGeneration
            val builder = Request.Builder().url(url)
                .header("User-Agent", getUserAgent())
                .header("Accept", "application/json, text/plain, */*")
            addDeviceHeaders(builder)

            val sessionToken = SessionStore.getSessionKey()
            if (!sessionToken.isBlank()) {
                builder.header("X-KC-Session", sessionToken)
            }

            // A body makes the request a form-urlencoded POST. A null body makes it a GET.
            if (body != null) {
                val requestBody = body.toRequestBody(FORM_MEDIA_TYPE)
                builder.method("POST", requestBody)
            } else {
                builder.get()
            }

            if (longTimeout) {
                builder.tag(RetryTag::class.java, RetryTag(0))
            }

            val baseClient = if (useAuthClient) clientAuth else client
            // A derived client is built only when retries are off or a timeout is overridden. It
            // also turns off redirects. newBuilder shares the base client's pool and interceptors.
            val configuredClient = if (!retry || timeoutOverrideMs != null) {
                baseClient.newBuilder()
                    .retryOnConnectionFailure(retry)
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .apply {
                        if (timeoutOverrideMs != null) {
                            callTimeout(timeoutOverrideMs, TimeUnit.MILLISECONDS)
                        }
                    }
                    .build()
            } else {
                baseClient
            }

            val request = builder.build()
            // Every request goes through withAdmission, which compares the X-KC-Session header set
            // above with the current key.
            return withAdmission(request, ServerRelayFetch(configuredClient, epoch, sessionToken, url)::invoke)
        } catch (error: CancellationException) {
            throw error
        } catch (e: IOException) {
            // IO failures are flagged as transportFailure, which sendWithRetry treats as transient
            // and eligible for failover or retry.
            return Panel.Res(-1, "", transportFailure = true)
        } catch (error: Throwable) {
            return Panel.Res(-1, "")
        }
    }

    /**
     * Shares one in-flight fetch per url for up to five minutes while the base url is unchanged.
     */
    suspend fun fetchShared(url: String): Panel.Res {
        // Inside a prefetch context, the fetch runs in this object's scope, so it keeps going even
        // if the prefetching caller is cancelled. Its deferred is stored for a later caller to
        // reuse.
        if (coroutineContext[PrefetchMarker.Key] != null) {
            val base = ServerConfigManager.current.baseUrl()
            val deferred = scope.async(block = PrefetchTask(base, url))
            pendingRequests[url] = PendingRequest(SystemClock.elapsedRealtime(), base, deferred)
            return deferred.await()
        }
        // The entry is removed before awaiting, so each prefetch is consumed at most once.
        val pending = pendingRequests.remove(url)
        if (pending != null && pending.base == ServerConfigManager.current.baseUrl() &&
            SystemClock.elapsedRealtime() - pending.startedAt < 300_000L
        ) {
            val res = pending.deferred.await()
            // A reused result is returned only if it succeeded and the base url is still the same.
            // Otherwise a fresh fetch is made.
            if (res.ok && pending.base == ServerConfigManager.current.baseUrl()) {
                return res
            }
        }
        return withContext(Dispatchers.IO, FetchTask(url))
    }

    /** The name playback's remote source sends its transport requests under. */
    suspend fun sendTransport(path: String, payload: ByteArray): TransportReply = postTransport(path, payload)

    suspend fun postTransport(path: String, payload: ByteArray): TransportReply {
        // Throws IllegalArgumentException for a path outside the allowed routes or a payload over
        // 60,000 bytes, before the try block, so the exception reaches the caller.
        require(NativeCatalogueCodec.allowedOperations.contains(path) && payload.size <= 60_000)
        val baseUrl = ServerConfigManager.current.baseUrl().toHttpUrlOrNull()
            ?: return TransportReply(-1, "", null, "", null)
        val origin = originOf(baseUrl) ?: return TransportReply(-1, "", null, "", null)
        TransportThrottle.await(origin, RemoteCallbacks(1))
        // Waits up to 36,000 ms for admission readiness. Both a timeout (null) and false give a
        // 503.
        val ready = withTimeoutOrNull(36_000L, AdmissionReady())
        if (ready != true) {
            return TransportReply(503, "", null, origin, null)
        }
        val binding = AdmissionState.admissionBinding() ?: return TransportReply(503, "", null, origin, null)
        val fingerprint = AdmissionState.sessionFingerprint()
        val token = ServerConfigManager.current.token
        // The token must be non-blank, at most 1,024 characters long, and free of spaces, control
        // characters and DEL.
        if (token.isBlank() || token.length > 1024 || token.any { it < '!' || it == '\u007f' }) {
            return TransportReply(-1, "", null, origin, binding)
        }
        // The empty last segment adds a trailing slash, giving
        // /sdapp/transport/v2/<token>/<path>/.
        val url = baseUrl.newBuilder()
            .encodedPath("/sdapp/transport/v2/")
            .query(null)
            .fragment(null)
            .addPathSegment(token)
            .addPathSegment(path)
            .addPathSegment("")
            .build()
        val builder = Request.Builder().url(url)
        addDeviceHeaders(builder)
        builder.header("User-Agent", getUserAgent())
        builder.header("Accept", "application/json")
        builder.header("Cache-Control", "no-cache, no-store")
        val sessionToken = SessionStore.getSessionKey().takeIf { !it.isBlank() }
        if (sessionToken != null) {
            builder.header("X-KC-Session", sessionToken)
        }
        builder.tag(RegistryBinding::class.java, RegistryBinding(binding))
        // The payload is copied, so changes the caller makes to its array after this point do not
        // alter the body.
        val bodyBytes = payload.copyOf()
        builder.method(
            "POST",
            bodyBytes.toRequestBody("application/json; charset=UTF-8".toMediaType(), 0, bodyBytes.size)
        )
        val request = builder.build()
        // No redirects, no connection retries and a 20-second call cap, so each transport post is
        // sent at most once.
        val transportClient = client.newBuilder()
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .callTimeout(20, TimeUnit.SECONDS)
            .build()
        try {
            val response = awaitResponse(transportClient.newCall(request), 1_048_576L)
            // The response is reported and returned only if the session fingerprint and admission
            // binding are the same as before the call, and the final url is on the base origin.
            // Otherwise the result is an empty 409.
            if (AdmissionState.sessionFingerprint() == fingerprint && AdmissionState.admissionBinding() == binding) {
                if (sameOrigin(response.url, baseUrl)) {
                    GuardController.handleBannedStatus(response.code, response.headers["X-SD-Warning-Msg"], response.headers["X-SD-Guard"])
                    UpdateGate.applyFromPayload(response.body)
                    GuardController.handleErrorBody(response.code, response.body)
                    // Records the status and Retry-After for this origin, so later
                    // TransportThrottle.await calls can take them into account.
                    TransportThrottle.record(
                        origin,
                        response.code,
                        response.headers["Retry-After"],
                        AdmissionState.admissionVersion(),
                        SystemClock.elapsedRealtime()
                    )
                    AdmissionGate.record(
                        response.code,
                        fingerprint,
                        binding,
                        AdmissionState.sessionFingerprint(),
                        AdmissionState.admissionBinding(),
                        response.body
                    )
                    return TransportReply(response.code, response.body, response.headers["Retry-After"], origin, binding)
                }
            }
            return TransportReply(409, "", null, origin, binding)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any other failure returns -1 but keeps the origin and binding, so the caller can
            // still attribute it.
            return TransportReply(-1, "", null, origin, binding)
        }
    }

    /** A signed JSON post: the body as given and each header as named (the push receipts). */
    suspend fun postJson(url: String, body: String, headers: Map<String, String>): Panel.Res =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", getUserAgent())
                .header("Accept", "application/json")
                .apply { addDeviceHeaders(this) }
                .apply { headers.forEach { (name, value) -> header(name, value) } }
                .post(body.toRequestBody("application/json; charset=UTF-8".toMediaType()))
                .build()
            clientForRefreshWithTimeout(request, 15_000L)
        }
}

/**
 * ApiClient's first interceptor (kind 0): a request built elsewhere without a User-Agent gets the
 * app's, and one for the trusted API origin without device headers gets them, so every call to the
 * API names the device the same way sendRequest does.
 */
class HeaderInterceptor(private val kind: Int) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()
        if (request.header("User-Agent") == null) {
            builder.header("User-Agent", ApiClient.getUserAgent())
        }
        if (request.header("X-KC-Device-ID") == null && ApiClient.isTrustedUrl(request.url)) {
            ApiClient.addDeviceHeaders(builder)
        }
        return chain.proceed(builder.build())
    }
}

/** A gated request that came back as an admission error, owned by the session fingerprint it ran under. */
class PendingAdmission(val owner: String, val guarded: Boolean)

/**
 * The one pending admission left by a rejected gated request; a later good answer under the same
 * session resolves it, and transport replies are recorded against it.
 */
object AdmissionGate {
    val pending = MutableStateFlow<PendingAdmission?>(null)

    fun resolve(admission: PendingAdmission) {
        pending.compareAndSet(admission, null)
    }

    /**
     * Counts only while the session and binding are the ones the post was sent under: a registry
     * rejection leaves a pending admission, a success resolves this session's.
     */
    fun record(code: Int, fingerprint: String, binding: String, currentFingerprint: String, currentBinding: String?, body: String) {
        if (fingerprint != currentFingerprint || binding != currentBinding) return
        if (RegistryGuard.isRegistryRejection(code, body)) {
            pending.value = PendingAdmission(fingerprint, false)
        } else if (code in 200..299) {
            pending.value?.takeIf { it.owner == fingerprint }?.let(::resolve)
        }
    }
}

/** RegistryGuard's retry: re-establishes the registry session for the fingerprint the request ran under. */
class AdmissionWait : suspend (String) -> Boolean {
    override suspend fun invoke(fingerprint: String): Boolean =
        fingerprint == AdmissionState.sessionFingerprint() && SessionRegistry.ensureSession(null, true)
}

/** postTransport's wait: true once a registry session is established. */
class AdmissionReady : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = SessionRegistry.ensureSession(null, true)
}

/** Clock handed to TransportThrottle.await (kind 1: the elapsed realtime the throttle records with). */
class RemoteCallbacks(private val kind: Int) : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}

/** refreshRemoteState's block (kind 2): renews the registry session. */
class RemoteStateTask(private val kind: Int) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = SessionRefreshTask().run()
}

/** loadPage: a GET of an API path with retry and failover. */
class PageTask(private val url: String) : suspend (CoroutineScope) -> Panel.Res {
    override suspend fun invoke(scope: CoroutineScope): Panel.Res =
        ApiClient.sendWithRetry(ServerConfigManager.buildApiUrl(url), null)
}

/** loadResource: an API path through the response cache, stale copy allowed. */
class ResourceTask(private val url: String) : suspend (CoroutineScope) -> Panel.Res {
    override suspend fun invoke(scope: CoroutineScope): Panel.Res = ApiClient.fetchCached(url, 7_000L, true)
}

/** getWithTimeout: the params as a query (GET) or a form body (POST), capped at the timeout. */
class TimedGetTask(
    private val url: String,
    private val params: Map<String, String>,
    private val isPostJson: Boolean,
    private val timeoutMs: Long
) : suspend (CoroutineScope) -> Panel.Res {
    override suspend fun invoke(scope: CoroutineScope): Panel.Res = with(ApiClient) {
        val query = params.toQueryString()
        if (isPostJson) {
            sendRequest(url, query, false, timeoutOverrideMs = timeoutMs)
        } else {
            val target = if (query.isEmpty()) url else url + (if (url.contains('?')) "&" else "?") + query
            sendRequest(target, null, false, timeoutOverrideMs = timeoutMs)
        }
    }
}

/** postFormFields: posts the fields only while the session they were meant for is still current. */
class PostFieldsTask(
    private val url: String,
    private val sessionToken: String,
    private val fields: Map<String, String>
) : suspend (CoroutineScope) -> Panel.Res {
    override suspend fun invoke(scope: CoroutineScope): Panel.Res = with(ApiClient) {
        if (sessionToken != SessionStore.getSessionKey()) return Panel.Res(409, "")
        sendRequest(url, fields.toQueryString(), true)
    }
}

/** fetchUrl: a plain GET of an absolute url. */
class UrlTask(private val url: HttpUrl) : suspend (CoroutineScope) -> Panel.Res {
    override suspend fun invoke(scope: CoroutineScope): Panel.Res = ApiClient.sendRequest(url.toString(), null, true)
}

/** fetchShared's prefetch: fetched only while the base it was started for is still the active one. */
class PrefetchTask(private val base: String, private val url: String) : suspend (CoroutineScope) -> Panel.Res {
    override suspend fun invoke(scope: CoroutineScope): Panel.Res {
        if (ServerConfigManager.current.baseUrl() != base) return Panel.Res(409, "")
        return ApiClient.sendWithRetry(url, null)
    }
}

/** fetchShared without a usable prefetch. */
class FetchTask(private val url: String) : suspend (CoroutineScope) -> Panel.Res {
    override suspend fun invoke(scope: CoroutineScope): Panel.Res = ApiClient.sendWithRetry(url, null)
}

/** sendWithRetry's one retry: no connection retries, the call capped at the remaining budget. */
class RetryFetch(private val url: String, private val useAuthClient: Boolean, private val budgetMs: Long) :
    suspend (CoroutineScope) -> Panel.Res {
    override suspend fun invoke(scope: CoroutineScope): Panel.Res =
        ApiClient.sendRequest(url, null, false, useAuthClient, timeoutOverrideMs = budgetMs)
}
