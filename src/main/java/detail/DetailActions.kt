/*
 * Plain actions of the detail screen: 0 is the snackbar's retry, 1 the loading view's retry,
 * 2 a screen-size change, 3 a screen event; all of them reload or redraw the post.
 */
package detail

import app.playback.PlaybackLauncher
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

/** 0 prepares the playback the prepare_playback extra asked for (of the prepare_episode episode), 1 scrolls to the episodes, 2 redraws the ads. */
class DetailRunnable(private val activity: DetailActivity, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // A series waits for its seasons: renderSeasons passes through syncScreenState again.
                if (!activity.prepareParam || (activity.post?.isSerie == true && !activity.seasonsReady)) return
                // Taken once: a later syncScreenState does not start it again.
                activity.prepareParam = false
                // The prepare_episode extra names the episode to play; the list shows its season.
                val episodeId = activity.intent.getStringExtra("prepare_episode").orEmpty()
                val seasonIndex = activity.seasons.indexOfFirst { season -> season.episodes.any { it.id == episodeId } }
                if (seasonIndex >= 0) {
                    val index = activity.seasons[seasonIndex].episodes.indexOfFirst { it.id == episodeId }
                    activity.selectedSeasonIndex = seasonIndex
                    activity.binding.txtSeason.text = activity.seasonLabel(seasonIndex)
                    activity.renderEpisodesForSeason(index + 1)
                }
                // The first commit's preparation (DetailActionRunner kind 0): PlaybackLauncher gets a
                // server's player ready here and opens the player with it (PrepareCoroutine).
                val intent = activity.intent
                PlaybackLauncher.start(activity, activity.postId, episodeId, intent.getStringExtra("prefill_title").orEmpty(),
                    intent.getStringExtra("prefill_image").orEmpty(), intent.getIntExtra("prepare_start", -1),
                    intent.getBooleanExtra("prepare_carry_on", false), intent.getStringExtra("prepare_quality").orEmpty(), null)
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
