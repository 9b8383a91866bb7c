/*
 * Fetches the companion AI config from /companion-ai/config.php on the configured panel and
 * returns status, body and final origin in a Panel.Res. A missing or non-HTTPS panel gives code 0,
 * a redirect to another origin gives 409, any other failure gives -1, and cancellation is
 * rethrown.
 */
package com.garvenix.orgs.data.remote

import kotlinx.coroutines.CoroutineScope
import http.awaitResponse
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import java.util.concurrent.CancellationException

class CompanionConfigFetch {
    suspend operator fun invoke(scope: CoroutineScope): Panel.Res {
        val panel = ServerConfigManager.current.baseUrl().toHttpUrlOrNull()
            ?: return Panel.Res(0, "")
        if (!panel.isHttps) return Panel.Res(0, "")
        // Any path, query or fragment in the stored setting is discarded here.
        val url = panel.newBuilder()
            .encodedPath("/companion-ai/config.php")
            .query(null)
            .fragment(null)
            .build()
        return try {
            val request = Request.Builder()
                .url(url)
                .get()
                .header("User-Agent", ApiClient.getUserAgent())
                .build()
            val response = awaitResponse(ApiClient.httpClient().newCall(request), 16_384L)
            // A redirect to another origin is reported as a conflict.
            if (!ApiClient.sameOrigin(panel, response.url)) {
                Panel.Res(409, "")
            } else {
                Panel.Res(response.code, response.body, ApiClient.originOf(response.url))
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not turned into a -1 result by the catch
            // below.
            throw e
        } catch (_: Exception) {
            Panel.Res(-1, "")
        }
    }
}
