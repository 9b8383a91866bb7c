/*
 * Passes the code straight to RemoteRepository.fetchRemote and returns its result.
 */
package app.account

import com.garvenix.orgs.data.remote.RemoteRepository

suspend fun remoteFetchCoroutine(code: String) =
    RemoteRepository.fetchRemote(code)
