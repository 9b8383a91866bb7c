/*
 * Encodes the parameters as a query string and passes it as the body to fetchWithReuse for an API
 * path on the current server base.
 */
package com.garvenix.orgs.data.remote

class FormPostTask(
    private val relativePath: String,
    private val params: Map<String, String>,
) {
    suspend fun run(): Any? {
        val url = ServerConfigManager.buildApiUrl(relativePath)
        val body = with(ApiClient) { params.toQueryString() }
        return ApiClient.sendWithRetry(url, body)
    }
}
