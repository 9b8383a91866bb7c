/*
 * Requests a download-gate points token remotely. runCatching catches any exception, and both a
 * failure and a null token give an empty string.
 */
package app.download2

import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.requestPointsToken

/**
 * Fetches a points reward token for the download gate.
 *
 * @return the reward token string, or empty if the request fails or returns no token
 */
suspend fun fetchRewardTokenCoroutine(): String {
    val result = runCatching {
        RemoteRepository.requestPointsToken("download_gate", "dl_gate")
    }.getOrNull()
    val token = result?.token
    return token ?: ""
}
