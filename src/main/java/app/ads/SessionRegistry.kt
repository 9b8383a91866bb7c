/*
 * Keeps one registry device session in memory, mirrors it as a sealed envelope in shared
 * preferences, and uses it to sign outgoing requests and to read server responses. A session
 * counts only while its generation, session-token hash, API origin and expiry all still match, so
 * changing any of them silently retires it without clearing it. setSession is the single writer of
 * the in-memory session and of the sessionHash flow, and it shares one lock with persistSession
 * and loadStoredSession. Server replies feed the content-gate flag, device-limit handling, and the
 * guard and policy handlers.
 */
package app.ads

import android.app.Application
import android.os.Build
import android.os.SystemClock
import com.google.android.gms.internal.ads.jy
import com.garvenix.orgs.data.remote.ApiClient
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.garvenix.orgs.data.remote.DependencyFactory
import com.garvenix.orgs.data.remote.Panel.Res
import com.garvenix.orgs.data.remote.RemoteRepository
import app.library.ArtifactReport
import app.library.Attestation
import app.library.SessionState
import app.library.GuardController
import app.library.IntegrityReporter
import app.library.MeasurementStatus
import app.library.Opened
import app.library.SessionManager
import app.library.SessionStore
import app.network.policy.Binding
import app.network.policy.NetworkPolicyManager
import app.util.AppHelpers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okio.Buffer
import okio.HashingSink
import okio.buffer
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import java.util.regex.Pattern
import kotlin.math.abs

/**
 * Runtime registry session. Owns the binding, the sealed session persistence,
 * protected-request signing, and the policy / guard response handling. No UI.
 */
object SessionRegistry {

    private const val ARTIFACT_NAME = "com.example.app"
    private const val REGISTRY_SESSION_SEALED_KEY = "registry_session_sealed_v1"

    @Volatile
    var statusCheckedAt: Long = 0L
    /**
     * Must be set before computeBinding runs, because that call throws on null; installerPackage
     * returns an empty string instead.
     */
    var app: Application? = null
    @Volatile
    var sessionCheckedAt: Long = 0L
    var lastCheckedAt: Long = 0L

    /**
     * lastCheckedAt under the names its callers use: SessionTracker sets it (as lastSyncMillis) to
     * the elapsed time before which no new check is due, and the ban screen's deadline poller and
     * DelayedStateCheck read it.
     */
    var lastSyncMillis: Long
        get() = lastCheckedAt
        set(value) { lastCheckedAt = value }
    val lastCheckMillis: Long get() = lastCheckedAt

    val sessionMutex = Mutex()
    val statusMutex = Mutex()
    /**
     * Guards session, the stored envelope key and sessionHash so that the three change together.
     */
    private val lock = Any()

    /** SHA-256 hex of the current session value, or null when there is no session. */
    val sessionHash = MutableStateFlow<String?>(null)

    @Volatile var cachedBinding: String = ""
    /**
     * Incremented by resetSession; callers read it through requestCounter().
     */
    private val requestCounter = AtomicLong()
    private val singleFlight = jy(DependencyFactory(13))

    @set:JvmName("assignSession")
    @Volatile var session: DeviceSession? = null
    @Volatile private var contentGate: AdmissionPolicy? = null

    fun installHash(): String = hashInstallId()

    fun sessionMutex(): Mutex = sessionMutex
    fun requestCounter(): AtomicLong = requestCounter
    /**
     * Uses the install-source API from Android R onward and the deprecated call before it. The
     * result is cut to 120 characters, and it is empty when app is null, the name is null or the
     * lookup throws.
     */
    fun installerPackage(): String {
        val context = app ?: return ""
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName.orEmpty()
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getInstallerPackageName(context.packageName).orEmpty()
            }.take(120)
        }.getOrDefault("")
    }
    fun originOf(url: HttpUrl): String = normalizeHost(url)

    suspend fun postDeviceStatus() {
        // The binding is read before the request so that the policy reply is applied against the
        // binding that was in force when it was sent.
        val binding = NetworkPolicyManager.currentBinding()
        val response = ApiClient.postJsonBody(
            registryEndpoint(),
            JSONObject()
                .put("action", "device_status")
                .put("contract", 1)
                .put("install_id", SessionStore.getInstallId())
                .put("proof_unavailable_reason", "keystore_unavailable")
                .put("metadata", JSONObject()
                    .put("app_package", ARTIFACT_NAME)
                    .put("version_code", 161)
                    .put("sdk_int", Build.VERSION.SDK_INT)
                    .put("model", Build.MODEL.orEmpty().take(120))
                    .put("signing_observation", Attestation.buildSigningJson(app))
                    .put("apk_observation", IntegrityReporter.toJson(IntegrityReporter.latestReport))
                    .put("apk_measurement", IntegrityReporter.buildClientReportJson(IntegrityReporter.latestReport))),
            true,
            null
        )
        if (response.ok) runCatching {
            NetworkPolicyManager.onPolicyResponse(
                JSONObject(response.body), binding, response.finalTrustedOrigin
            )
        }
        // Runs even after a failed call, since applyRequiredFlag makes its own ok and origin
        // checks.
        applyRequiredFlag(response)
    }

    /** Renews the session (and the account session it rests on) now; true when one stands. */
    suspend fun refresh(): Boolean = ensureSession(null, true)

    suspend fun ensureSession(observation: ArtifactReport?, allowKeyRotation: Boolean): Boolean {
        val store = SessionStore
        // An expired account session is renewed first, and a failed renewal ends the attempt with
        // false.
        if (SessionStore.isLoggedIn() && !store.isSessionFresh()) {
            if (!RemoteRepository.renewSessionWithTimeout(store.getSessionKey(), false)) return false
        }
        // With no new artifact report, any session that still passes currentSession is good
        // enough.
        if (observation == null && currentSession() != null) return true
        val key = sessionKey()
        // The key comes from sessionKey, so a change of generation, token or API URL yields a
        // different key.
        val result = singleFlight.a(key, EstablishSession(key, observation, null)) as Boolean
        // When the account session was rejected, renew it once with a rotated key
        // and retry without rotation; a second failure is returned without looping.
        if (!result && allowKeyRotation && SessionStore.isLoggedIn() &&
            SessionManager.currentState().reason == "account_session_rejected" &&
            RemoteRepository.renewSessionWithTimeout(store.getSessionKey(), true)) {
            // Replacing the auth state here means the retry runs against fresh account state.
            // Passing false to the recursive call allows at most one rotation.
            resetSession()
            return ensureSession(observation, false)
        }
        // The session was established for another artifact report: establish it again for this one.
        if (observation != null && result && key == sessionKey() &&
            currentSession()?.observation != observation) {
            return singleFlight.a(key, EstablishSession(key, observation, null)) as Boolean
        }
        return result
    }

    fun loadStoredSession(): DeviceSession? {
        return runCatching {
            val encoded = SessionStore.sp.getString(REGISTRY_SESSION_SEALED_KEY, null).orEmpty()
                .takeIf { it.isNotEmpty() && it.length <= 4096 } ?: return null
            val endpoint = ServerConfigManager.getActiveBaseUrl().toHttpUrlOrNull()?.takeIf { it.isHttps } ?: return null
            val currentOrigin = normalizeHost(endpoint)
            val owner = SessionStore.sessionGeneration
            val authHash = hashInstallId()
            val envelope = JSONObject(encoded)
            val metadata = envelope.getString("metadata")
            val metadataJson = JSONObject(metadata)
            val now = SystemClock.elapsedRealtime()
            val wallNow = System.currentTimeMillis()
            val clockElapsed = metadataJson.getLong("elapsed")
            val expiresAt = metadataJson.getLong("expires")
            val serverMs = metadataJson.getLong("server")
            // The timing checks are as follows. The saved elapsed time must not lie in the future
            // and the expiry must still be ahead. The lifetime must be 1 to 1,800,000 ms, and the
            // server time must fall in a fixed range. A reboot or a wall-clock change shifts wall
            // minus elapsed, so an offset more than 60,000 ms from the saved one rejects the
            // envelope.
            val validPin = clockElapsed in 0..now && expiresAt > now &&
                (expiresAt - clockElapsed) in 1..1_800_000L &&
                serverMs in 1577836800000L..4102444800000L &&
                abs(metadataJson.getLong("wall_offset") - (wallNow - now)) <= 60_000L
            // The binding folds in the origin, token hash, install id and last update time, so a
            // stored session from another origin, token or app install fails here.
            if (!validPin || metadataJson.getString("binding") != computeBinding(currentOrigin, authHash)) return null
            // The digest covers the exact metadata string as stored, and the sealed value carries
            // the same digest, so any edit to the metadata breaks the match.
            val digest = MessageDigest.getInstance("SHA-256").digest(metadata.toByteArray(Charsets.UTF_8)).toHex()
            val opened = SessionStore.decryptSessionKey(envelope.getString("sealed")) as? Opened
            val parts = opened?.value.orEmpty().split(':')
            // The sealed value must be "<64 lowercase hex>:<metadata digest>". For example,
            // "ab…(64 chars):d1…" splits into exactly two parts.
            if (parts.size != 2 || !Pattern.compile("[a-f0-9]{64}").matcher(parts[0]).matches() || parts[1] != digest) return null
            val loaded = DeviceSession(
                parts[0], owner, authHash, currentOrigin, expiresAt, serverMs, clockElapsed,
                ArtifactReport(
                    status = MeasurementStatus.MEASURED, sha256 = metadataJson.getString("apk_sha"),
                    bytes = metadataJson.getLong("apk_bytes")),
                metadataJson.getString("alias").takeIf { it.isNotBlank() && it.length <= 128 })
            synchronized(lock) {
                // Checked again under the lock because the generation, token, API URL or stored
                // envelope may have changed while decryption ran. A loaded session never
                // overwrites newer state.
                if (SessionStore.sessionGeneration != owner || hashInstallId() != authHash ||
                    ServerConfigManager.getActiveBaseUrl().toHttpUrlOrNull() != endpoint ||
                    SessionStore.sp.getString(REGISTRY_SESSION_SEALED_KEY, null) != encoded) return null
                // The gate is restored with the current key, so isRequired keeps its persisted
                // value for this session.
                contentGate = AdmissionPolicy(sessionKey(), metadataJson.getBoolean("required")); setSession(loaded); loaded
            }
        }.getOrNull()
    }

    fun persistSession(deviceSession: DeviceSession) {
        // Only measured reports are stored, because loadStoredSession always rebuilds the report
        // as measured.
        if (deviceSession.observation.status != MeasurementStatus.MEASURED) return
        runCatching {
            val bundle = JSONObject()
                .put("binding", computeBinding(deviceSession.origin, deviceSession.authHash))
                .put("expires", deviceSession.expiresAt).put("server", deviceSession.serverTimeMillis)
                .put("elapsed", deviceSession.clockElapsed)
                .put("wall_offset", System.currentTimeMillis() - SystemClock.elapsedRealtime())
                .put("apk_sha", deviceSession.observation.sha256)
                .put("apk_bytes", deviceSession.observation.bytes)
                .put("alias", deviceSession.attestedAlias.orEmpty()).put("required", isRequired())
                .toString()
            val digest = MessageDigest.getInstance("SHA-256").digest(bundle.toByteArray(Charsets.UTF_8)).toHex()
            val stored = JSONObject().put("metadata", bundle)
                .put("sealed", SessionStore.encryptForSession("${deviceSession.value}:$digest")).toString()
            // The envelope is written only if this object is still the live session. A session
            // that was replaced while encryption ran is not persisted. Any exception, including a
            // null app in computeBinding, skips the write.
            synchronized(lock) {
                if (session === deviceSession) {
                    SessionStore.sp.edit().putString(REGISTRY_SESSION_SEALED_KEY, stored).apply()
                }
            }
        }
    }

    fun currentSession(): DeviceSession? {
        val endpoint = ServerConfigManager.getActiveBaseUrl().toHttpUrlOrNull() ?: return null
        // Yields null when the API URL does not parse. Otherwise the session must match the
        // current generation, token hash, origin and unexpired elapsed time.
        return session?.takeIf { it.owner == SessionStore.sessionGeneration && it.authHash == hashInstallId() &&
            it.origin == normalizeHost(endpoint) && SystemClock.elapsedRealtime() < it.expiresAt }
    }

    /**
     * Example: generation 3, token hash h and API URL u give "3:h:u". The content gate and the
     * single-flight call are both keyed by this value.
     */
    fun sessionKey(): String = "${SessionStore.sessionGeneration}:${hashInstallId()}:${ServerConfigManager.getActiveBaseUrl()}"

    /**
     * Hashes the session token, not the install id, to SHA-256 lowercase hex. A new token
     * therefore changes sessionKey and invalidates currentSession.
     */
    private fun hashInstallId(): String = MessageDigest.getInstance("SHA-256")
        .digest(SessionStore.getSessionKey().toByteArray(Charsets.UTF_8)).toHex()

    fun applyRequiredFlag(response: Res) {
        if (!response.ok) return
        val endpoint = ServerConfigManager.getActiveBaseUrl().toHttpUrlOrNull() ?: return
        // Only replies whose final trusted origin equals the HTTPS API origin may change the gate.
        if (!endpoint.isHttps || response.finalTrustedOrigin != normalizeHost(endpoint)) return
        runCatching {
            val body = JSONObject(response.body)
            // The flag is accepted only for contract 1 with success exactly true and a boolean
            // required_for_content. Other shapes leave the previous gate in place.
            if (body.optInt("contract") == 1 && body.opt("success") == true && body.opt("required_for_content") is Boolean) {
                contentGate = AdmissionPolicy(sessionKey(), body.getBoolean("required_for_content"))
            }
        }
    }

    /**
     * Drops the session when the registry reports a device limit for the
     * current origin, then hands a successful body to the guard and policy handlers.
     */
    fun handleResponse(response: Res, binding: Binding?) {
        val endpoint = ServerConfigManager.getActiveBaseUrl().toHttpUrlOrNull()
        // The device-limit check runs before the ok test, because a 409 reply is not ok but must
        // still drop the session.
        if (endpoint != null && response.finalTrustedOrigin == normalizeHost(endpoint) && response.code == 409) {
            val body = runCatching { JSONObject(response.body) }.getOrNull()
            if (body != null && listOf(body.optString("reason"), body.optString("error"))
                    .any { it in setOf("account_device_limit", "session_device_limit") }) {
                SessionManager.onDeviceLimit(409, body.optInt("max_devices"), "account_device_limit")
                // Clearing the session through setSession also removes the stored envelope.
                setSession(null)
            }
        }
        if (!response.ok) return
        // The guard and policy handlers run in separate runCatching blocks, so a failure in one
        // does not skip the other.
        runCatching { GuardController.handleGuardResponse(JSONObject(response.body)) }
        runCatching {
            NetworkPolicyManager.onPolicyResponse(JSONObject(response.body), binding, response.finalTrustedOrigin)
        }
    }

    fun isRequired(): Boolean =
        contentGate?.takeIf { it.binding == sessionKey() }?.required == true

    fun registryEndpoint(): String {
        val api = ServerConfigManager.getActiveBaseUrl()
        return if (api.contains("/sdapp/")) api.replace("/sdapp/", "/api/") + "ad_center_api.php"
        else api + "ad_center_api.php"
    }

    private fun normalizeHost(url: HttpUrl): String =
        url.newBuilder().encodedPath("/").query(null).fragment(null).build().toString()
            .removeSuffix("/").lowercase(Locale.US)

    fun hasSession(): Boolean = currentSession() != null

    /** A session stands that still matches the generation, token, origin and expiry it was made for. */
    fun isSessionStable(): Boolean = currentSession() != null

    /** The session the single flight compares before taking another call's result. */
    fun snapshot(): DeviceSession? = currentSession()

    /**
     * Drops and re-establishes the session unless the current session hash
     * already differs from [staleHash]; returns true in that case.
     */
    suspend fun renewSession(staleHash: String): Boolean {
        // The mutex keeps two callers from both dropping the session for the same stale hash. The
        // second caller sees a new hash and returns true.
        val changed = sessionMutex.withLock {
            val current = currentPackageHash()
            // A null current hash (no session) falls into the drop branch, as does a hash that
            // still equals staleHash.
            if (current != null && current != staleHash) {
                true
            } else {
                setSession(null)
                sessionCheckedAt = 0L
                false
            }
        }
        if (changed) return true
        // Re-establishment runs outside the mutex, with key rotation allowed.
        return ensureSession(null, true)
    }

    /** renewSession for a hash read a moment ago, which is null while no session is held. */
    suspend fun invalidateIfChanged(staleHash: String?): Boolean = renewSession(staleHash.orEmpty())

    /** Brings the registry session up to date, establishing one where none is held. */
    suspend fun syncSession(): Boolean = refresh()

    /** The session state SessionManager publishes, for collectors that wait on its changes. */
    val sessionState get() = SessionManager.stateFlow

    fun resetSession() {
        SessionManager.state.value = SessionState(SessionManager.currentKey())
        requestCounter.incrementAndGet()
    }

    /**
     * Server time is advanced by the elapsed time since capture. Example: server 1,000,000 and
     * clockElapsed 5,000, read at elapsed 8,000, gives 1,003,000. Without a session it falls back
     * to the device clock.
     */
    fun serverTimeMillis(): Long = currentSession()?.let {
        (SystemClock.elapsedRealtime() - it.clockElapsed).coerceAtLeast(0L) + it.serverTimeMillis
    } ?: System.currentTimeMillis()

    /**
     * Same hash as the one published in sessionHash, which renewSession compares against.
     */
    fun currentPackageHash(): String? = currentSession()?.value?.toByteArray(Charsets.US_ASCII)
        ?.let { MessageDigest.getInstance("SHA-256").digest(it).toHex() }

    fun setSession(deviceSession: DeviceSession?) {
        synchronized(lock) {
            session = deviceSession
            // A non-null session is not written here; persistSession stores it separately.
            if (deviceSession == null) SessionStore.sp.edit().remove(REGISTRY_SESSION_SEALED_KEY).apply()
            sessionHash.value = deviceSession?.value?.toByteArray(Charsets.US_ASCII)
                ?.let { MessageDigest.getInstance("SHA-256").digest(it).toHex() }
        }
    }

    /**
     * Signs a request with the registry session. Pass-through unless all hold:
     * the request has no [PublicRegistryReceipt] tag and no multipart body, a
     * current session exists, the URL is HTTPS to the session origin, and the
     * request carries the current X-KC-Session. The body is hashed through a
     * hashing sink into a scratch buffer; the request body is not replaced.
     */
    fun signRequest(request: Request): Request {
        if (request.tag(PublicRegistryReceipt::class.java) != null) return request
        val body = request.body
        if (body?.contentType()?.type == "multipart") return request
        val deviceSession = currentSession() ?: return request
        val sessionValue = deviceSession.value
        val url = request.url
        if (!url.isHttps || normalizeHost(url) != deviceSession.origin) return request
        if (request.headers["X-KC-Session"].orEmpty() != SessionStore.getSessionKey()) return request
        return runCatching {
            // The body is written into a hashing sink over a scratch buffer, and a null body
            // hashes as empty input.
            val hashingSink = HashingSink.sha256(Buffer())
            hashingSink.buffer().use { sink -> body?.writeTo(sink) }
            val bodyHash = hashingSink.hash.hex()
            // The server-based time in whole seconds, the same calculation as serverTimeMillis.
            // For example, 1,003,000 ms gives "1003".
            val timestamp = ((deviceSession.serverTimeMillis +
                (SystemClock.elapsedRealtime() - deviceSession.clockElapsed).coerceAtLeast(0L)
                ) / 1000L).toString()
            val nonce = UUID.randomUUID().toString().replace("-", "")
            // The signed path includes the encoded query, for example "/v1/x?q=1".
            val path = url.encodedPath + (url.encodedQuery?.let { "?$it" } ?: "")
            val signingInput = AppHelpers.buildSignedRequestString(
                deviceSession.origin,
                request.method.uppercase(Locale.US),
                path, bodyHash, timestamp, nonce,
                SessionStore.sha256Hex(sessionValue.toByteArray(Charsets.US_ASCII))
            )
            // If signing fails, the original unsigned request is returned.
            val signature = SessionStore.signWithInstallKey(signingInput) ?: return request
            val builder = request.newBuilder()
            builder.addHeader("X-SD-Registry-Session", sessionValue)
            builder.addHeader("X-SD-Registry-Ts", timestamp)
            builder.addHeader("X-SD-Registry-Nonce", nonce)
            builder.addHeader("X-SD-Registry-Signature", signature)
            // With an attested alias, an alias signature over the same
            // canonical input is added next to the token signature.
            deviceSession.attestedAlias?.let { alias ->
                val attested = Attestation.signWithAlias(alias, signingInput)
                    ?: return request
                builder.addHeader("X-SD-Attested-Signature", attested)
            }
            builder.build()
        }.getOrDefault(request)
    }

    fun computeBinding(endpoint: String, authHash: String): String {
        // Throws when app is null. Both callers wrap this call in runCatching.
        val context = checkNotNull(app)
        // Including the last update time means an app update changes the binding and invalidates
        // stored envelopes.
        val lastTime = context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
        val input = listOf(ARTIFACT_NAME, 161, lastTime, SessionStore.getInstallId(),
            endpoint, authHash).joinToString("|")
        return MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8)).toHex()
    }

    /**
     * Each byte becomes two lowercase hex digits, so a SHA-256 digest gives 64 characters.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
