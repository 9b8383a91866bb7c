/*
 * Click callback whose argument type depends on mode: a Match for 0, a group String otherwise, so
 * a mismatch throws ClassCastException.
 */
package app.matches.actions

import com.garvenix.orgs.data.model.Match
import com.garvenix.orgs.ui.matches.MatchActivity

// mode 0 opens a match; any other mode toggles a collapsed group
class MatchClickHandler(private val fragment: MatchListFragment, private val mode: Int) : Function1<Any, Unit> {
    override fun invoke(item: Any) {
        with(fragment) {
            when (mode) {
                0 -> {
                    val match = item as Match
                    val ctx = requireContext()
                    // A match with both id and key blank is ignored.
                    if (!match.id.isBlank() || !match.key.isBlank()) {
                        ctx.startActivity(MatchActivity.newIntent(ctx, match))
                    }
                }
                else -> {
                    val group = item as String
                    if (!group.isBlank()) {
                        // remove returns false if the group wasn't collapsed, so the click then
                        // adds it, which flips its state.
                        if (!collapsedLeagues.remove(group)) collapsedLeagues.add(group)
                        val ctx = context ?: return
                        runCatching {
                            // Stores a copy of the set; any failure is swallowed, and the list is
                            // rebuilt anyway.
                            ctx.getSharedPreferences("sd_match_ui", 0).edit().putStringSet("collapsed", HashSet(collapsedLeagues)).apply()
                        }
                        rebuildList()
                    }
                }
            }
        }
    }
}
