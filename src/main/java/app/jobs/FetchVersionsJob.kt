/*
 * Calls RemoteRepository.markGuardSeen and returns its result unchanged.
 */
package app.jobs

import com.garvenix.orgs.data.remote.RemoteRepository

class FetchVersionsJob {
    suspend fun run(): Any? {
        return RemoteRepository.markGuardSeen()
    }
}
