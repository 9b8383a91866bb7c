/*
 * Groups a competition's matches with a finished flag. It mixes competition, finished and matches
 * by factor 31, matching the generated equals.
 */
package app.matches.actions

import com.garvenix.orgs.data.model.Match

data class MatchGroup(val competition: String, val matches: List<Match>, val finished: Boolean) {
	override fun hashCode(): Int = (competition.hashCode() * 31 + finished.hashCode()) * 31 + matches.hashCode()

	override fun toString(): String = "Group(competition=$competition, finished=$finished, matches=$matches)"
}
