/*
 * Sends one signed JSON POST to a fixed set of companion-ai endpoints for the session captured in
 * sessionKey, and turns every outcome into a Panel.Res. It checks the session key and stored
 * user_id, waits up to 36 seconds for SessionReadyWait, then builds, signs and verifies the
 * request before reading a size-capped reply. A 409 with a refresh code runs AccountRefreshTask
 * once, then retries. A changed session key always yields 409 with an empty body.
 */
package com.garvenix.orgs.data.remote

import com.garvenix.orgs.R
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import http.awaitResponse
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import app.ads.SessionRegistry
import app.library.AuthStatus
import app.library.LocalizedStrings
import app.library.SessionManager
import app.library.SessionStore

class CompanionRequest2(
    private val endpoint: String,
    private val sessionKey: String,
    private val initialPayload: JSONObject
) {
    /** Error reply for the current sign-in / connection state. */
    private fun connectionError(): Panel.Res {
        val state = SessionManager.currentState()
        val userId = SessionStore.sp.getString("user_id", "") ?: ""
        val authStatus = state.kind
        val signInRequired = userId.isEmpty() || authStatus == AuthStatus.SIGN_IN_REQUIRED
        // Sign-in takes precedence: an empty user_id gives 401 "login_required" even if the status
        // is UPDATE_REQUIRED; otherwise POLICY_BLOCKED or DEVICE_LIMIT give 403, UPDATE_REQUIRED
        // 426, anything else 503 "connection_pending".
        val statusCode = if (signInRequired) 401
            else if (authStatus in setOf(AuthStatus.POLICY_BLOCKED, AuthStatus.DEVICE_LIMIT)) 403
            else if (authStatus == AuthStatus.UPDATE_REQUIRED) 426
            else 503
        val body = JSONObject()
            .put("code", if (signInRequired) "login_required" else "connection_pending")
            .put("error", if (signInRequired) LocalizedStrings.getString(R.string.msg_sign_in_required) else SessionManager.statusMessage())
            .toString()
        return Panel.Res(statusCode, body, null, false, false, null, false)
    }

    suspend fun run(): Panel.Res {
        // This sits outside the try, so an unknown endpoint throws IllegalArgumentException to the
        // caller instead of becoming -1.
        require(endpoint in setOf("config", "quota", "chat", "job", "catalogue_search", "conversations", "history", "delete_history", "speech", "voice_consent"))
        if (sessionKey != ApiClient.currentSessionKey()) return Panel.Res(409, "", null, false, false, null, false)
        if ((SessionStore.sp.getString("user_id", "") ?: "").isEmpty()) return connectionError()
        try {
            // A timeout yields null, and `== true` treats it the same as a false result.
            val ready = withTimeoutOrNull(36000L) { SessionReadyWait().run() } == true
            // The key is rechecked after every suspension, because it can change while this call
            // waits.
            if (sessionKey != ApiClient.currentSessionKey()) return Panel.Res(409, "", null, false, false, null, false)
            if (!ready) return connectionError()
            var attempt = 0
            // The second pass is reached only through the refresh branch, which increments
            // attempt.
            while (attempt < 2) {
                if (sessionKey != ApiClient.currentSessionKey()) return Panel.Res(409, "", null, false, false, null, false)
                val baseUrl = ServerConfigManager.current.baseUrl().toHttpUrlOrNull() ?: return connectionError()
                val expectedHash = SessionRegistry.currentPackageHash() ?: return connectionError()
                val sessionId = SessionRegistry.currentSessionId()
                val token = SessionStore.getSessionKey()
                val requestBuilder = Request.Builder()
                // For endpoint "chat" the path is "companion-ai/chat/<routeId>/".
                requestBuilder.url(ServerConfigManager.buildApiUrl("companion-ai/" + endpoint + "/" + ApiConfig.settings.routeId + "/"))
                requestBuilder.header("User-Agent", ApiClient.getUserAgent())
                requestBuilder.header("Accept", "application/json")
                ApiClient.addDeviceHeaders(requestBuilder)
                requestBuilder.header("X-KC-Session", token)
                val requestJson = initialPayload.toString()
                requestBuilder.method("POST", requestJson.toRequestBody("application/json; charset=UTF-8".toMediaType()))
                // Signing comes after every header and the body are set, and the signed request is
                // the one sent.
                val signedRequest = SessionRegistry.signRequest(requestBuilder.build())
                // The request must carry the registry session whose hash is expected.
                val registrySession = signedRequest.headers["X-SD-Registry-Session"] ?: ""
                if (registrySession.isEmpty()) return connectionError()
                val digest = MessageDigest.getInstance("SHA-256").digest(registrySession.toByteArray(Charsets.UTF_8))
                // Each digest byte becomes two lowercase hex digits, giving 64 characters compared
                // against expectedHash.
                if (digest.joinToString("") { "%02x".format(it) } != expectedHash) return connectionError()
                val client = if (endpoint == "speech") ApiClient.speechClient else ApiClient.httpClient()
                // Speech replies may reach 4,100,000 bytes; all others are capped at 262,144
                // bytes.
                val maxBytes = if (endpoint == "speech") 4100000L else 262144L
                val result = awaitResponse(client.newCall(signedRequest), maxBytes)
                // result.url is compared with the base URL captured before the call; a different
                // origin is reported as 409.
                if (sessionKey != ApiClient.currentSessionKey() || !ApiClient.sameOrigin(baseUrl, result.url)) {
                    return Panel.Res(409, "", null, false, false, null, false)
                }
                val registryError = runCatching { JSONObject(result.body) }.getOrNull()
                // Only 409 bodies are examined, and an unparsable body yields an empty code.
                val errorCode = if (result.code == 409) registryError?.optString("code") ?: "" else ""
                // On the second pass a refresh code is not retried; that 409 is returned as is.
                if (attempt == 0 && errorCode in setOf("account_refresh_required", "session_refresh_required")) {
                    val refreshed = withTimeoutOrNull(36000L) {
                        AccountRefreshTask(errorCode, token, SessionRegistry, expectedHash).run()
                    } == true
                    if (sessionKey != ApiClient.currentSessionKey()) return Panel.Res(409, "", null, false, false, null, false)
                    if (!refreshed) return connectionError()
                    ++attempt
                    continue
                }
                // A registry session id or hash that changed during the call discards the reply.
                if (sessionId != SessionRegistry.currentSessionId() || expectedHash != SessionRegistry.currentPackageHash()) {
                    return connectionError()
                }
                return Panel.Res(result.code, result.body, ApiClient.originOf(result.url), false, false, null, false)
            }
            return connectionError()
        } catch (ex: CancellationException) {
            // Rethrown so cancellation reaches the caller rather than becoming -1.
            throw ex
        } catch (ex: Exception) {
            return Panel.Res(-1, "", null, false, false, null, false)
        }
    }
}
