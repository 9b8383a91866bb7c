/*
 * One campaign action ("claim", "visible", "click", "cancel") of the companion campaigns, as
 * CompanionConfigLoader.postAction runs it on the IO dispatcher: the payload is POSTed as JSON to
 * companion/<action>/ (then keyPart, when given) on the current server, with the app's headers and
 * the request id, signed by the session registry, and the size-capped reply comes back as a
 * Panel.Res. A failure to send gives code -1; cancellation reaches the caller.
 */
package com.garvenix.orgs.data.remote

import app.ads.SessionRegistry
import app.library.SessionStore
import http.awaitResponse
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.CancellationException

class CompanionRequest(
    private val action: String,
    private val requestId: String,
    private val payload: JSONObject,
    private val keyPart: String?,
) : suspend (CoroutineScope) -> Panel.Res {
    override suspend fun invoke(scope: CoroutineScope): Panel.Res {
        return try {
            val path = "companion/" + action + "/" + (keyPart?.let { "$it/" } ?: "")
            val builder = Request.Builder()
                .url(ServerConfigManager.buildApiUrl(path))
                .header("User-Agent", ApiClient.getUserAgent())
                .header("Accept", "application/json")
                .header("X-Request-Id", requestId)
            ApiClient.addDeviceHeaders(builder)
            builder.header("X-KC-Session", SessionStore.getSessionKey())
            builder.method("POST", payload.toString().toRequestBody("application/json; charset=UTF-8".toMediaType()))
            val request = SessionRegistry.signRequest(builder.build())
            val result = awaitResponse(ApiClient.httpClient().newCall(request), 262144L)
            Panel.Res(result.code, result.body, ApiClient.originOf(result.url), false, false, null, false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Panel.Res(-1, "", null, false, false, null, false)
        }
    }
}
