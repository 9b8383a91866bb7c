/*
 * Passes a match id and source id to the repository's match-detail fetch.
 */
package app.matches.actions

import com.garvenix.orgs.data.remote.RemoteRepository

suspend fun FetchMatchSources(matchId: String, sourceId: String) = RemoteRepository.fetchMatchDetail(matchId, sourceId)
