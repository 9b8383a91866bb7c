package com.garvenix.orgs.data.remote

/**
 * Fetches [path] appended to [prefix] from the backend.
 */
suspend fun fetchPath(
    prefix: String,
    path: String,
): Any? = ApiClient.sendWithRetry(
    url = prefix + path,
    body = null,
)
