/*
 * Posts a prebuilt JSON string to a full URL with a 7000 ms timeout and RetryTag(0), returning
 * whatever requestWithTimeout yields.
 */
package com.garvenix.orgs.data.remote

import auth.RetryTag
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class MapBodyPostTask(
    private val url: String,
    private val body: String,
    private val headers: Map<String, String>,
) {
    suspend fun run(): Any? {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", ApiClient.getUserAgent())
            .header("Accept", "application/json")
            .apply { ApiClient.addDeviceHeaders(this) }
            .tag(RetryTag::class.java, RetryTag(0))
            .method(
                "POST",
                body.toRequestBody("application/json; charset=UTF-8".toMediaType())
            )
            .apply {
                // Caller headers are applied last, so header() replaces any same-named default set
                // above, such as User-Agent or Accept.
                headers.forEach { (name, value) ->
                    header(name, value)
                }
            }
            .build()

        return ApiClient.clientForRefreshWithTimeout(request, 7000L)
    }
}
