/*
 * Establishes the registry device session for one session key: sends the install's artifact
 * report to the registry and keeps the session it hands back, in memory and sealed in the
 * preferences. Run through SessionRegistry's single flight; answers true when a session for the
 * key stands afterwards.
 */
package app.ads

import android.os.SystemClock
import app.library.ArtifactReport
import app.library.IntegrityReporter
import app.library.SessionStore
import com.garvenix.orgs.data.remote.ApiClient
import com.garvenix.orgs.data.remote.ServerConfigManager
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject
import java.security.MessageDigest
import kotlin.coroutines.Continuation

class EstablishSession(
    val key: String,
    val observation: ArtifactReport?,
    completion: Continuation<Any?>?,
) : suspend () -> Any? {

    override suspend fun invoke(): Any? {
        // The key changed while this call waited: the session it was asked for is gone.
        if (key != SessionRegistry.sessionKey()) return false
        val current = SessionRegistry.currentSession() ?: SessionRegistry.loadStoredSession()
        if (current != null && (observation == null || current.observation == observation)) return true
        val report = observation ?: IntegrityReporter.getLatestReport()
        val endpoint = ServerConfigManager.getActiveBaseUrl().toHttpUrlOrNull() ?: return false
        if (!endpoint.isHttps) return false
        val binding = app.network.policy.NetworkPolicyManager.currentBinding()
        val sentAt = SystemClock.elapsedRealtime()
        val response = ApiClient.postJsonBody(
            SessionRegistry.registryEndpoint(),
            JSONObject()
                .put("action", "device_session")
                .put("contract", 1)
                .put("install_id", SessionStore.getInstallId())
                .put("installer", SessionRegistry.installerPackage())
                .put("apk_measurement", IntegrityReporter.buildClientReportJson(report)),
            true,
            null
        )
        SessionRegistry.handleResponse(response, binding)
        SessionRegistry.applyRequiredFlag(response)
        if (!response.ok || response.finalTrustedOrigin != SessionRegistry.originOf(endpoint)) return false
        val body = runCatching { JSONObject(response.body) }.getOrNull() ?: return false
        val value = body.optString("session")
        val lifetime = body.optLong("expires_in_ms")
        val serverTime = body.optLong("server_time")
        if (body.optInt("contract") != 1 || body.opt("success") != true ||
            !Regex("[a-f0-9]{64}").matches(value) || lifetime !in 1..1_800_000L || serverTime <= 0L
        ) return false
        // The key may have moved on while the request ran; a session for an old key is dropped.
        if (key != SessionRegistry.sessionKey()) return false
        val authHash = MessageDigest.getInstance("SHA-256")
            .digest(SessionStore.getSessionKey().toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val session = DeviceSession(
            value, SessionStore.sessionGeneration, authHash, SessionRegistry.originOf(endpoint),
            sentAt + lifetime, serverTime, sentAt, report,
            body.optString("attested_alias").takeIf { it.isNotBlank() && it.length <= 128 }
        )
        SessionRegistry.setSession(session)
        SessionRegistry.sessionCheckedAt = SystemClock.elapsedRealtime()
        SessionRegistry.persistSession(session)
        return true
    }
}
