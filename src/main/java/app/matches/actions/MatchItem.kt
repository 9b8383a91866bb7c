/*
 * Wraps one Match so it can share a list with section headers.
 */
package app.matches.actions

import com.garvenix.orgs.data.model.Match

data class MatchItem(val match: Match) : ListItem() {
    override fun toString(): String = "Item(match=$match)"
}
