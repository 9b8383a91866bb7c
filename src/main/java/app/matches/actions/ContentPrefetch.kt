/*
 * The match list's pages: the matches of one day ("yesterday", "today" or "tomorrow") from
 * RemoteRepository, narrowed to a league (its key, empty for all) and a provider ("all" for all),
 * PAGE_SIZE at a time from offset, with the leagues the day has.
 */
package app.matches.actions

import com.garvenix.orgs.data.model.Match
import com.garvenix.orgs.data.model.MatchLeague
import com.garvenix.orgs.data.remote.RemoteRepository

object ContentPrefetch {
    const val PAGE_SIZE = 20

    /** One page of a day's matches and the leagues of that day; both empty, and failed set, when the call failed. */
    data class MatchesPage(val availableLeagues: List<MatchLeague>, val matches: List<Match>, val failed: Boolean = false)

    suspend fun fetchMatchesPage(day: String, offset: Int, leagueFilter: String, matchProvider: String): MatchesPage {
        val dayOffset = when (day) {
            "yesterday" -> -1
            "tomorrow" -> 1
            else -> 0
        }
        val page = RemoteRepository.fetchFootballDays("football", dayOffset, "0", "0") ?: return MatchesPage(emptyList(), emptyList(), failed = true)
        val matches = page.items.filter { match ->
            (leagueFilter.isEmpty() || match.competitionId == leagueFilter) &&
                (matchProvider == "all" || match.source == matchProvider)
        }
        return MatchesPage(page.leagues, matches.drop(offset.coerceAtLeast(0)).take(PAGE_SIZE))
    }
}
