/*
 * Fetches comments for the given id from the repository.
 */
package app.matches.actions

import com.garvenix.orgs.data.remote.RemoteRepository

suspend fun FetchMatchDetail(matchId: String) = RemoteRepository.fetchMatchComments(matchId)
