/*
 * Handles one-argument callbacks from the search screen, with id selecting how the argument is
 * cast and used. Poster clicks, channel or radio taps, suggestion picks, filter changes and
 * recent-search edits all land here and act on SearchActivity state or the shared SessionStore
 * preferences. Each cast assumes the caller passes the matching type for its id; a mismatch throws
 * ClassCastException.
 */
package app.home.adapter

import android.content.Intent
import app.library.SessionStore
import app.ui2.ContentLifecycleGuard
import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.ui.channel.ChannelActivity
import com.garvenix.orgs.ui.radio.RadioActivity
import com.garvenix.orgs.ui.search.SearchActivity

class SearchCallback(
    val value: SearchActivity,
    val id: Int
) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? {
        val activity = value
        when (id) {
            0 -> {
                activity.onPosterClicked(arg as Poster)
            }

            1 -> {
                activity.onPosterClicked(arg as Poster)
            }

            2 -> {
                val channel = arg as Channel
                // Channels typed radio open the radio screen with radio-prefixed extras; every
                // other type opens the channel screen. A blank id opens nothing.
                if (channel.type == "radio") {
                    val poster = channel.id
                    val title = channel.title
                    val image = channel.image
                    if (!poster.isBlank()) {
                        activity.startActivity(
                            Intent(activity, RadioActivity::class.java).apply {
                                putExtra("radio_channel_id", poster)
                                putExtra("radio_channel_title", title)
                                putExtra("radio_channel_image", image)
                            }
                        )
                    }
                } else {
                    if (!channel.id.isBlank()) {
                        activity.startActivity(
                            Intent(activity, ChannelActivity::class.java).apply {
                                putExtra("channel_id", channel.id)
                                putExtra("channel_title", channel.title)
                                putExtra("channel_image", channel.image)
                            }
                        )
                    }
                }
            }

            3 -> {
                val name = arg as String
                // Setting the text and moving the cursor to its end before searching keeps the
                // field in step with the query being run.
                activity.binding.searchInput.setText(name)
                activity.binding.searchInput.setSelection(name.length)
                activity.search(name, false)
            }

            4 -> {
                val index = arg as Int
                // Reselecting the current filter does nothing. While a search is loading the
                // results are only redrawn; otherwise a new session is begun, so its guard can
                // request a pre-draw after the redraw.
                if (index != activity.filterType) {
                    activity.filterType = index
                    if (activity.isLoading) activity.showResults(activity.currentQuery, true)
                    else {
                        val pair = activity.beginSearchSession(false)
                        activity.showResults(activity.currentQuery, true)
                        (pair.second as ContentLifecycleGuard).requestPreDraw()
                    }
                }
            }

            5 -> if (arg == "clear_recent") {
                // Removing the key empties the stored recent-search list, then suggestions are
                // redrawn.
                SessionStore.sp.edit().remove("search_recent").apply()
                activity.showSuggestions(false)
            }

            else -> {
                val name = arg as String
                val key = name.trim()
                if (key.isNotEmpty()) {
                    // Deletes one recent entry by case-insensitive match on the trimmed name, so
                    // removing "Batman " also drops "batman". The remaining entries are saved
                    // newline-joined; a blank name skips the save but still refreshes suggestions.
                    val ref = SessionStore.getRecentSearches().toMutableList()
                    ref.removeAll { it.equals(key, ignoreCase = true) }
                    SessionStore.sp.edit().putString("search_recent", ref.joinToString("\n")).apply()
                }
                activity.showSuggestions(false)
            }
        }
        return Unit
    }
}
