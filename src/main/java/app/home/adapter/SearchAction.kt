/*
 * Runs one of several search-screen actions chosen by id, wrapped as a no-argument function so it
 * can be passed as a callback. Id 0 returns the localized category count labels as a list; every
 * other id performs a side effect, such as opening a section, switching the main screen, starting
 * voice input or reloading, and returns Unit.
 */
package app.home.adapter

import android.content.Intent
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.MainActivity
import com.garvenix.orgs.ui.catalog.SectionActivity
import com.garvenix.orgs.ui.search.SearchActivity

class SearchAction(
    val value: SearchActivity,
    val id: Int
) : Function0<Any?> {
    override fun invoke(): Any? {
        val activity = value
        when (id) {
            0 -> {
                // The five labels come in a fixed order (shows, movies, series, channels, radios),
                // so callers that index into this list depend on that order.
                return listOf<String>(
                    activity.getString(R.string.shows_with_episode_count),
                    activity.getString(R.string.movies_item_count),
                    activity.getString(R.string.series_item_count),
                    activity.getString(R.string.channels_item_count),
                    activity.getString(R.string.radios_item_count)
                )
            }

            1 -> {
                activity.startActivity(
                    Intent(activity, SectionActivity::class.java)
                        .putExtra("title", activity.getString(R.string.category_series))
                        .putExtra("kind", "serie").putExtra("genre", "0")
                        .putExtra("order", "created")
                )
            }

            2 -> {
                activity.startActivity(
                    Intent(activity, MainActivity::class.java)
                        .putExtra("kc_open_section", "anime")
                )
            }

            3 -> {
                activity.startActivity(
                    Intent(activity, MainActivity::class.java)
                        .putExtra("kc_open_section", "channels")
                )
            }

            4 -> activity.requestVoiceInput()
            5 -> {
                // A query of at least two characters is re-run as a tapped suggestion; a shorter
                // one, including empty, falls back to the home data.
                if (activity.currentQuery.length >= 2) activity.search(
                    activity.currentQuery, false
                )
                else activity.loadHomeData()
            }

            6 -> activity.loadHomeData()
            else -> {
                // Any id not matched above, such as 7 or a negative value, opens the movies
                // section sorted by creation with genre 0.
                activity.startActivity(
                    Intent(activity, SectionActivity::class.java)
                        .putExtra("title", activity.getString(R.string.category_movies))
                        .putExtra("kind", "movie").putExtra("genre", "0")
                        .putExtra("order", "created")
                )
            }
        }
        return Unit
    }
}
