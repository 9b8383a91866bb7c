package com.garvenix.orgs.data.remote

/**
 * Fetches [url] from the backend after resolving it through [ServerConfigManager.buildApiUrl].
 */
suspend fun fetchRemote(
    url: String,
): Any? = ApiClient.get(
    url = ServerConfigManager.buildApiUrl(url),
    server = null,
)
