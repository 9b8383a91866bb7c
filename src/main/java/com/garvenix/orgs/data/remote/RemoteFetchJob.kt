package com.garvenix.orgs.data.remote

/**
 * Fetches [url] from the backend after resolving it through [ServerConfigManager.buildApiUrl].
 */
suspend fun fetchRemote(
    url: String,
): Any? = ApiClient.sendWithRetry(
    url = ServerConfigManager.buildApiUrl(url),
    body = null,
)
