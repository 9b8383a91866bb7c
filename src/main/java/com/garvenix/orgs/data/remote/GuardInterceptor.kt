/*
 * An OkHttp interceptor that either only refuses non-HTTPS requests or, for other kinds, splits
 * requests by whether they target the HTTPS panel origin. Panel requests get reward marking,
 * session binding through SessionRegistry and a stored-hash check before sending, and a 409 reply
 * may be reported as a conflict. Other requests are refused if they have a body; otherwise they
 * are sent with X-KC- and X-SD- headers removed.
 */
package com.garvenix.orgs.data.remote

import app.diagnostics.Diagnostics
import diagnostics.DiagnosticsTag
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer
import app.ads.SessionRegistry
import app.library.SessionStore
import java.io.IOException
import java.security.MessageDigest

// Kind 0 only enforces HTTPS; any other kind guards requests against the panel origin.
class GuardInterceptor(private val kind: Int) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        when (kind) {
            0 -> {
                val request = chain.request()
                if (!request.url.isHttps) throw IOException("Panel requires HTTPS")
                return chain.proceed(request)
            }
            else -> {
                val request = chain.request()
                // A request tagged with a diagnostics owner that is no longer the current one is
                // aborted before any network call.
                val activity = request.tag(DiagnosticsTag::class.java)?.owner
                if (activity != null && activity != Diagnostics.currentOwnerKey) {
                    throw IOException("Diagnostics owner changed")
                }
                val host = ServerConfigManager.getActiveBaseUrl().toHttpUrlOrNull()
                if (host != null && ApiClient.sameOrigin(request.url, host) && host.isHttps) {
                    val isPoints = request.url.encodedPath.contains("/points/")
                    // Token requests count as reward only if the form body has an exact
                    // purpose=points pair. For example, a=1&purpose=points matches,
                    // purpose=points2 does not, and an unreadable body counts as false.
                    val reward = if (request.url.encodedPath.contains("/points/token/")) {
                        runCatching {
                            val body = Buffer().also { request.body?.writeTo(it) }.readUtf8()
                            body.split("&").contains("purpose=points")
                        }.getOrDefault(false)
                    } else {
                        isPoints
                    }
                    // Other /points/ paths are always marked, and paths without /points/ never
                    // are.
                    val requestForTransport =
                        if (isPoints && reward) {
                            request.newBuilder().header("X-SD-Reward-Protocol", "2").build()
                        } else {
                            request
                        }
                    val bound = SessionRegistry.signRequest(requestForTransport)
                    val storedHash = request.tag(RegistryBinding::class.java)
                    // With a RegistryBinding tag present, the bound session header's hex SHA-256
                    // of its ASCII bytes must equal the tagged hash; an empty header always fails.
                    if (storedHash != null) {
                        val session = bound.header("X-SD-Registry-Session") ?: ""
                        if (session.isEmpty() ||
                            MessageDigest.getInstance("SHA-256")
                                .digest(session.toByteArray(Charsets.US_ASCII))
                                .joinToString("") { "%02x".format(it) } != storedHash.hash
                        ) {
                            throw IOException("Registry binding changed before transport send")
                        }
                    }
                    val sessionBefore = SessionStore.sessionGeneration
                    val response = chain.proceed(bound)
                    // A 409 counts as a conflict only if the session epoch stayed unchanged during
                    // the call, an account is set, and the sent X-KC-Session still matches the
                    // current one. peekBody reads at most 16,384 bytes and leaves the body for the
                    // caller.
                    if (response.code == 409 && sessionBefore == SessionStore.sessionGeneration) {
                        if (!SessionStore.getUserId().isBlank() &&
                            bound.header("X-KC-Session") == SessionStore.getSessionKey()
                        ) {
                            if (ApiClient.sameOrigin(response.request.url, host)) {
                                SessionRegistry.handleResponse(
                                    Panel.Res(409, response.peekBody(16384L).string(), ApiClient.originOf(host)),
                                    null,
                                )
                            }
                            return response
                        }
                    }
                    return response
                }
                // Also reached for panel-bound requests when no panel is set or the panel is not
                // HTTPS.
                if (request.body != null) throw IOException("Cross-origin Panel mutation refused")
                // Session headers never leave for other origins.
                val builder = request.newBuilder()
                val keys = ArrayList<String>()
                for (name in request.headers.names()) {
                    if (name.startsWith("X-KC-", true) || name.startsWith("X-SD-", true)) {
                        keys.add(name)
                    }
                }
                for (key in keys) builder.removeHeader(key)
                return chain.proceed(builder.build())
            }
        }
    }
}
