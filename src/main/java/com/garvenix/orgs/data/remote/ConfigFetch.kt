/*
 * Fetches the companion config with a GET and returns it as a Panel.Res. The URL is checked
 * against the configured base URL before any network call is made.
 */
package com.garvenix.orgs.data.remote

import java.util.concurrent.CancellationException
import http.awaitResponse
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/** One config read from the configured origin. Caps the body. Fails closed. */
class ConfigFetch(private val url: HttpUrl) {
    /**
     * True only for an HTTPS URL with the base URL's origin and the exact path
     * /companion/config.json; an unparsable base URL gives false.
     */
    private fun trust(): Boolean {
        val parsed = ServerConfigManager.current.baseUrl().toHttpUrlOrNull()
        return parsed != null && url.isHttps && ApiClient.sameOrigin(parsed, url) && url.encodedPath == "/companion/config.json"
    }

    suspend fun run(): Panel.Res {
        if (!trust()) return Panel.Res(409, "")
        return try {
            val client = ApiClient.httpClient()
            val request = Request.Builder()
            request.url(url)
            request.get()
            request.header("User-Agent", ApiClient.getUserAgent())
            request.header("Cache-Control", "no-cache")
            // The body read is capped at 1,048,576 bytes.
            val result = awaitResponse(client.newCall(request.build()), 1048576L)
            Panel.Res(result.code, result.body, ApiClient.originOf(result.url))
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Exception) {
            Panel.Res(-1, "")
        }
    }
}
