/*
 * Spends download-bucket points remotely. Each call sends a new random UUID, so repeated calls
 * count as separate requests.
 */
package app.download2

import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.Repo
import java.util.UUID

/**
 * Spends points in the "download" bucket under a fresh random request id.
 */
suspend fun createDownloadIdCoroutine(): Repo.SpendResult {
    return RemoteRepository.spendPoints("download", UUID.randomUUID().toString())
}
