/*
 * Decides which requests to the product server need a live registry session, and wraps those calls
 * so that stale sessions, pending registration and registry rejections are handled before the
 * caller sees a result. intercept is the entry point. It uses isProtectedRequest to pick guarded
 * calls, runs the supplied call, then uses isRegistryRejection and isProtectedRead to decide
 * whether to clear registration and retry once. The token supplier is read again after every
 * suspension, and any change turns the result into an empty 409. sessionState holds the current
 * ServerInfo2, which is dropped only while it still equals the expected value.
 */
package com.garvenix.orgs.data.remote

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.HttpUrl
import okhttp3.Request
import org.json.JSONObject
import app.library.AuthStatus
import app.library.SessionManager

internal object RegistryGuard {

    /**
     * Null means no session. Only this object can change it, because callers get the read-only
     * view.
     */
    private val sessionState = MutableStateFlow<ServerInfo2?>(null)
    val sessionWatcher: StateFlow<ServerInfo2?> = sessionState.asStateFlow()

    private val browseRoutes = setOf(
        "first", "search", "home", "movie", "serie", "poster", "season", "episode", "genre",
        "actor", "company", "role", "football", "channel", "match", "live", "community", "comment",
        "comments", "review", "reviews", "rate", "reactions", "history", "mylist",
    )
    /**
     * A tv_channels request whose action is in this set is left unguarded.
     */
    private val playProviders = setOf("oscar_play", "yacine_play", "vivid_play")
    /**
     * A request with any path segment in this set counts as a write, so isProtectedRead returns
     * false for it.
     */
    private val writeActions = setOf(
        "add", "like", "remind", "seen", "apply", "share", "view", "download", "set", "update",
    )

    fun clearSession(token: ServerInfo2) {
        // compareAndSet leaves alone a session that has replaced token in the meantime.
        sessionState.compareAndSet(token, null)
    }

    fun clearSessionIfConfirmed(
        httpCode: Int,
        owner: String,
        currentToken: String?,
        currentOwner: String,
        responseAccountHint: String?,
        body: String?,
    ) {
        // The session is cleared only when all of these agree: the owner, the token, the response
        // hint and a 200 status. The stored session must also belong to owner, and the body's
        // success field must be the JSON boolean true. A null or unparsable body counts as not
        // successful.
        val token = sessionState.value ?: return
        val confirmed = owner == currentOwner &&
            currentToken != null &&
            !currentToken.isBlank() &&
            currentToken == responseAccountHint &&
            httpCode == 200 &&
            token.userId == owner
        if (!confirmed) return
        val success = runCatching { JSONObject(body).opt("success") == true }
            .getOrDefault(false)
        if (success) {
            clearSession(token)
        }
    }

    /**
     * Bodies over 16 KiB are not parsed and give false, as does a body that is not JSON. The code
     * may appear in either the reason field or the error field.
     */
    fun isAccountSessionInvalid(httpCode: Int, body: String): Boolean =
        httpCode == 401 &&
            body.length <= 16 * 1024 &&
            runCatching { JSONObject(body) }.getOrNull()?.let { json ->
                json.optString("reason") == "registry_account_session_invalid" ||
                    json.optString("error") == "registry_account_session_invalid"
            } == true

    /**
     * Uses the same 401 and size rules as isAccountSessionInvalid, but accepts any code in the set
     * below, so a response can satisfy both methods.
     */
    fun isRegistryRejection(httpCode: Int, body: String): Boolean {
        if (httpCode != 401 || body.length > 16 * 1024) return false
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return false
        val errors = listOf(json.optString("reason"), json.optString("error"))
        return errors.any {
            it in setOf(
                "registry_registration_required",
                "registry_proof_required",
                "registry_session_invalid",
                "registry_proof_expired",
                "registry_account_session_invalid",
                "registry_attested_proof_invalid",
            )
        }
    }

    fun isProtectedRequest(request: Request, base: HttpUrl): Boolean {
        if (!base.isHttps) return false
        // The request must be HTTPS and match the base on scheme, host and port. Anything else
        // goes out unguarded.
        val url = request.url.takeIf { it.isHttps && it.scheme == base.scheme && it.host == base.host && it.port == base.port }
            ?: return false
        if (url.isTvChannelsPath(base)) {
            val action = url.queryParameter("action").orEmpty()
            return action !in playProviders
        }
        // With base path /sdapp/v1/, a request to /sdapp/v1/movie/12 gives the segments movie and
        // 12 and is guarded. add/mylist, check/mylist and decrypt/hosts are guarded as well.
        val segments = url.pathSegments(base)
        return segments.firstOrNull() in browseRoutes ||
            (segments.firstOrNull() in setOf("add", "check") && segments.getOrNull(1) == "mylist") ||
            (segments.firstOrNull() == "decrypt" && segments.getOrNull(1) == "hosts")
    }

    fun isProtectedRead(request: Request, base: HttpUrl): Boolean {
        if (request.method != "GET" || !isProtectedRequest(request, base)) return false
        val url = request.url
        if (url.isTvChannelsPath(base)) {
            return !url.queryParameter("action").orEmpty().startsWith("channel_session_")
        }
        // Every segment is checked, so /sdapp/v1/movie/view/12 is not a read even though movie is
        // a browse route.
        return url.pathSegments(base).none { it in writeActions }
    }

    // Segments of this path below the base path, or none when the path lies outside it.
    private fun HttpUrl.pathSegments(base: HttpUrl): List<String> {
        if (!encodedPath.startsWith(base.encodedPath)) return emptyList()
        // A path equal to the base trims to an empty string, which gives one empty segment that
        // matches no route.
        return encodedPath.removePrefix(base.encodedPath).trim('/').split('/')
    }

    private fun HttpUrl.isTvChannelsPath(base: HttpUrl): Boolean {
        // With base path /sdapp/v1/ this yields /api/v1/tv_channels.php. The fixed path
        // /api/tv_channels.php also matches.
        val versionedPath = base.encodedPath.replace("/sdapp/", "/api/") + "tv_channels.php"
        return encodedPath == "/api/tv_channels.php" || encodedPath == versionedPath
    }

    /**
     * Builds the 503 returned while registration is not ready. The error code separates a READY or
     * IDLE state from all other states, and retryable is false only for the four states listed.
     */
    fun pendingResponse(): Panel.Res {
        val status = SessionManager.currentState()
        val ready = status.kind == AuthStatus.READY ||
            status.kind == AuthStatus.IDLE
        return Panel.Res(
            503,
            JSONObject()
                .put("success", false)
                .put("error", if (ready) "registry_connection_pending" else "account_session_pending")
                .put("contract", 1)
                .put(
                    "retryable",
                    status.kind !in setOf(
                        AuthStatus.SIGN_IN_REQUIRED,
                        AuthStatus.POLICY_BLOCKED,
                        AuthStatus.UPDATE_REQUIRED,
                        AuthStatus.DEVICE_LIMIT,
                    ),
                )
                .put("message", SessionManager.userMessage())
                .toString(),
        )
    }

    suspend fun intercept(
        request: Request,
        trustedProductOrigin: HttpUrl,
        currentToken: () -> String?,
        registrationFresh: suspend () -> Boolean,
        registrationNeedsRefresh: () -> Boolean,
        currentInstallId: () -> String,
        clearRegistration: () -> Unit,
        retryRegistration: suspend (String) -> Boolean,
        call: suspend (Request) -> Panel.Res,
    ): Panel.Res {
        if (!isProtectedRequest(request, trustedProductOrigin)) return call(request)
        // The token is captured before any suspension, so every later comparison can detect a
        // session switch.
        val tokenBefore = currentToken()
        val fresh = registrationFresh()
        // A session that registrationFresh made where none stood (as after a sign-in) is this request's own.
        val capturedToken = tokenBefore ?: currentToken()
        // A token change while suspended means the result belongs to a stale session.
        if (currentToken() != capturedToken) return Panel.Res(409, "")
        // A request is answered locally only when registration is stale and also needs a refresh.
        // A stale registration that needs no refresh is still sent.
        if (!fresh && registrationNeedsRefresh()) return pendingResponse()
        // This is read before the call, so a retry registers the install that made the request
        // even if the install changes meanwhile.
        val capturedInstall = currentInstallId()
        val response = call(request)
        if (currentToken() != capturedToken) return Panel.Res(409, "")
        // The path is set to the root and the query and fragment are cleared. The trailing slash
        // left by the root path is then removed.
        val trustedOrigin = trustedProductOrigin.newBuilder()
            .encodedPath("/")
            .query(null)
            .fragment(null)
            .build()
            .toString()
            .removeSuffix("/")
        // Rejections are acted on only when the response finally came from this origin. Any other
        // response is returned as it is.
        if (response.finalTrustedOrigin != trustedOrigin) return response
        if (!isRegistryRejection(response.code, response.body)) return response
        // Registration is cleared on every registry rejection, even when no retry follows.
        clearRegistration()
        // Retries are allowed for guarded reads, and for a POST ending in comment/like that
        // carries an ExtractorSettings tag.
        val isReadRetry = isProtectedRead(request, trustedProductOrigin) ||
            (request.method == "POST" && request.tag(ExtractorSettings::class.java) != null &&
                request.url.pathSegments(trustedProductOrigin).takeLast(2) == listOf("comment", "like"))
        // There is at most one retry. It happens only if re-registration succeeds and the token is
        // unchanged; otherwise the original rejection is returned.
        if (!isReadRetry || !retryRegistration(capturedInstall) || currentToken() != capturedToken) return response
        return call(request).let {
            if (currentToken() != capturedToken) Panel.Res(409, "") else it
        }
    }
}
