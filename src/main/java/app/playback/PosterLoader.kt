/*
 * Fetches poster entries for the current channel on the IO dispatcher, shows at most 20 of them in
 * the activity's adapter, and hides the episode recycler when none come back.
 */
package app.playback

import app.artwork.setVisible
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.data.remote.Repo
import com.garvenix.orgs.ui.player.PlayerActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PosterLoader(private val activity: PlayerActivity) {

    suspend fun load() {
        val items = withContext(Dispatchers.IO) { loadSource() }
        with(activity) {
            adapter.setItems("poster", items.take(20), false, 0)
            bindEpisodePanel().recycler.setVisible(items.isNotEmpty())
        }
    }

    /**
     * Yields an empty list, with no request, unless more sources may still load and the current
     * item's kind is "channel".
     */
    private suspend fun loadSource(): List<Poster> =
        with(activity) {
            when {
                !canLoadMoreSources -> emptyList()
                currentItem?.kind != "channel" -> emptyList()
                else -> withContext(Dispatchers.IO) {
                    Repo.sourcesWithProviders(channelId(), refresh = false)
                }
            }
        }
}
