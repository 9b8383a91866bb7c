/*
 * Sends a best-effort server logout for a user and refresh token, skipped when either is blank,
 * with any thrown error swallowed by runCatching.
 */
package app.auth

import com.garvenix.orgs.data.remote.ApiClient
import com.garvenix.orgs.data.remote.RemoteRepository

suspend fun logoutCoroutine(userId: String, refreshToken: String) {
    runCatching {
        if (userId.isNotBlank() && refreshToken.isNotBlank()) {
            ApiClient.postForm(
                "user/logout/${RemoteRepository.getSessionKey()}/$userId/",
                mapOf("refresh_token" to refreshToken),
            )
        }
    }
}
