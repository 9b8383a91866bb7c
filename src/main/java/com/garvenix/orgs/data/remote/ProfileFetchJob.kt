/*
 * Fetches a user profile only if the username is 1 to 120 letters, digits, underscores or hyphens.
 * A failed status or failed parse gives null.
 */
package com.garvenix.orgs.data.remote

import com.google.gson.JsonParser

suspend fun fetchProfile(username: String): Community.Profile? {
    if (!username.matches(Regex("[\\p{L}\\p{N}_-]{1,120}"))) return null
    val response = ApiClient.sendWithRetry(
        url = JsonMapper.endpoint("profile", username),
        body = null,
    )
    if (!response.ok) return null
    return runCatching {
        val payload = JsonParser.parseString(response.body).asJsonObject
        JsonMapper.gson.fromJson(payload.get("profile"), Community.Profile::class.java)
    }.getOrNull()
}
