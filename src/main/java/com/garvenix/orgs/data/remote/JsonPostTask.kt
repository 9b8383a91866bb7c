/*
 * Posts a JSON object to a full URL and returns the response, turning any failure except
 * cancellation into Panel.Res(-1, ""). The builder adds device headers, then the session key, then
 * an auth tag and a retry tag; longTimeout both adds RetryTag(0) and raises the timeout. A
 * diagnostics upload carries its owner key as a DiagnosticsTag.
 */
package com.garvenix.orgs.data.remote

import auth.RetryTag
import diagnostics.DiagnosticsTag
import java.util.concurrent.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import app.library.SessionStore
import tags.DeviceTag

class JsonPostTask(
    private val url: String,
    private val body: JSONObject,
    private val authToken: String?,
    private val longTimeout: Boolean,
    private val diagnosticsOwner: String? = null,
) {
    suspend fun run(): Panel.Res {
        return try {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", ApiClient.getUserAgent())
                .header("Accept", "application/json")
                .apply { ApiClient.addDeviceHeaders(this) }
                .method(
                    "POST",
                    body.toString().toRequestBody("application/json; charset=UTF-8".toMediaType())
                )
                .apply {
                    // Blank keys are dropped, so an empty X-KC-Session header is never sent.
                    SessionStore.getSessionKey()
                        .takeUnless { it.isBlank() }
                        ?.let { header("X-KC-Session", it) }
                }
                .apply {
                    authToken?.let { tag(DeviceTag::class.java, DeviceTag(it)) }
                }
                .apply {
                    if (longTimeout) tag(RetryTag::class.java, RetryTag(0))
                }
                .apply {
                    diagnosticsOwner?.let { tag(DiagnosticsTag::class.java, DiagnosticsTag(it)) }
                }
                .build()
            // The timeout is 15000 ms with longTimeout and 7000 ms otherwise.
            ApiClient.clientForRefreshWithTimeout(request, if (longTimeout) 15000L else 7000L)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the catch-all below.
            throw e
        } catch (e: Exception) {
            Panel.Res(-1, "")
        }
    }
}
