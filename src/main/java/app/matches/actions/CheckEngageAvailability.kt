/*
 * Asks the repository to remind about the match, turning any thrown exception into false.
 */
package app.matches.actions

import com.garvenix.orgs.data.model.Match
import com.garvenix.orgs.data.remote.RemoteRepository
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.CheckEngageAvailability(match: Match, live: Boolean, engageKey: String) = runCatching { RemoteRepository.remindMatch(match, live, engageKey) }.getOrDefault(false)
