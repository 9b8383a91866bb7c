/*
 * Plain actions of the detail screen: 0 is the snackbar's retry, 1 the loading view's retry,
 * 2 a screen-size change, 3 a screen event; all of them reload or redraw the post.
 */
package detail

import com.garvenix.orgs.ui.detail.DetailActivity

class DetailActions(private val activity: DetailActivity, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0, 1 -> {
                // A retry starts over: the failed request is no longer pending.
                activity.loadRequested = false
                activity.loadPost()
            }
            2 -> activity.post?.let { DetailActivity.renderPost(activity, it) }
            else -> activity.syncScreenState()
        }
    }
}

/** 0 starts the playback the prepare_playback extra asked for (of the prepare_episode episode), 1 scrolls to the episodes, 2 redraws the ads. */
class DetailRunnable(private val activity: DetailActivity, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // A series waits for its seasons: renderSeasons passes through syncScreenState again.
                if (!activity.prepareParam || (activity.post?.isSerie == true && !activity.seasonsReady)) return
                // Taken once: a later syncScreenState does not start it again.
                activity.prepareParam = false
                // The prepare_episode extra names the episode to play; without it, or when no
                // season holds it, play starts as the play button does.
                val episodeId = activity.intent.getStringExtra("prepare_episode").orEmpty()
                val seasonIndex = activity.seasons.indexOfFirst { season -> season.episodes.any { it.id == episodeId } }
                if (episodeId.isBlank() || seasonIndex < 0) {
                    activity.binding.btnPlay.performClick()
                    return
                }
                val episodes = activity.seasons[seasonIndex].episodes
                val index = episodes.indexOfFirst { it.id == episodeId }
                activity.selectedSeasonIndex = seasonIndex
                activity.binding.txtSeason.text = activity.seasonLabel(seasonIndex)
                activity.renderEpisodesForSeason(index + 1)
                DetailCallback(activity, 0).invoke(EpisodeItem(index + 1, episodes[index]))
            }
            1 -> activity.binding.scrollView.smoothScrollTo(0, activity.binding.episodesSection.top)
            else -> activity.showDetailAds()
        }
    }
}

/** Scrolls the episode list to the highlighted row and selects it. */
class EpisodeHighlightTask(
    private val activity: DetailActivity,
    private val adapterIndex: Int,
    private val episodeId: String,
    private val kind: Int,
) : Runnable {
    override fun run() {
        if (activity.isFinishing || activity.isDestroyed) return
        activity.binding.rvEpisodes.scrollToPosition(adapterIndex)
        activity.seasonAdapter.highlightedId = episodeId
        activity.seasonAdapter.notifyItemChanged(adapterIndex)
    }
}
