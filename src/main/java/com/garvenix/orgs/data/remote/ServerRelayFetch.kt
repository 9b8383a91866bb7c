/*
 * Runs an OkHttp call and turns the response into a Panel.Res. Guard, update and error handling
 * are applied only when the session captured at construction is still current and the response URL
 * is trusted. After that handling the session generation is checked again, and a changed
 * generation yields status 409 with an empty body instead of the real response. Otherwise the
 * result also carries the response's trusted origin and its Retry-After header.
 */
package com.garvenix.orgs.data.remote

import http.awaitResponse
import app.library.GuardController
import app.library.SessionStore
import app.library.UpdateGate
import okhttp3.OkHttpClient
import okhttp3.Request

/** Runs a request and applies the server's guard response while the session is unchanged. */
internal class ServerRelayFetch(
    val client: OkHttpClient,
    val sessionGeneration: Long,
    val sessionKey: String,
    val originUrl: String,
) {
    suspend operator fun invoke(request: Request): Panel.Res {
        val res = awaitResponse(client.newCall(request), null)
        val body = res.body
        // Only merge into state from the session that started this request.
        if (sessionGeneration == SessionStore.sessionGeneration && sessionKey == SessionStore.getSessionKey()) {
            if (ApiClient.isTrustedUrl(res.url)) {
                GuardController.handleBannedStatus(
                    res.code,
                    res.headers["X-SD-Warning-Msg"],
                    res.headers["X-SD-Guard"],
                )
                UpdateGate.applyFromPayload(body)
                GuardController.handleErrorBody(res.code, body)
                if (res.code in 200..299 && !ApiClient.isAppealPath(originUrl) && !ApiClient.isAppealPath(res.url.toString())) {
                    // Successful response outside the appeal pages.
                    GuardController.clearIndependentIfUnblocked()
                }
            }
        }

        // The generation is read again here, so a session change during the handling above still
        // yields 409.
        return if (sessionGeneration != SessionStore.sessionGeneration) {
            Panel.Res(409, "")
        } else {
            Panel.Res(
                res.code,
                body,
                ApiClient.originOf(res.url),
                retryAfter = res.headers["Retry-After"],
            )
        }
    }
}
