/*
 * Plain actions of the detail screen: 0 is the snackbar's retry, 1 the loading view's retry,
 * 2 a screen-size change, 3 a screen event; all of them reload or redraw the post. 10 to 13 are the
 * trailer preview's like, dislike, share and more (MediaPreviewDialog.show): the detail's own like,
 * dislike and share, and the trailer in the full player.
 */
package detail

import android.content.Intent
import app.detail.DetailActionRunner
import app.detail.highlight
import com.garvenix.orgs.ui.detail.DetailActivity
import com.garvenix.orgs.ui.player.PlayerActivity

class DetailActions(private val activity: DetailActivity, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0, 1 -> {
                // A retry starts over: the failed request is no longer pending.
                activity.loadRequested = false
                activity.loadPost()
            }
            2 -> activity.post?.let { DetailActivity.renderPost(activity, it) }
            10 -> activity.runRemoteAction("like")
            11 -> activity.runRemoteAction("dislike")
            12 -> activity.sharePost()
            // The trailer goes on in the full player, in place of the preview.
            13 -> {
                val movie = activity.post ?: return
                activity.trailerPreview?.dialog?.dismiss()
                activity.startActivity(
                    Intent(activity, PlayerActivity::class.java).putExtra("title", movie.primaryTitle).putExtra("direct_url", movie.trailer?.url),
                )
            }
            else -> activity.syncScreenState()
        }
    }
}

/**
 * 0 starts the playback the prepare_playback extra asked for (app.detail.DetailActionRunner kind 0,
 * once a series has its seasons), 1 scrolls to the episodes, 2 redraws the ads (DetailActionRunner
 * kind 2).
 */
class DetailRunnable(private val activity: DetailActivity, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            // A series waits for its seasons: renderEpisodeList passes through syncScreenState again.
            0 -> if (activity.post?.isSerie != true || activity.seasonsReady) DetailActionRunner(activity, 0).run()
            1 -> activity.binding.scrollView.smoothScrollTo(0, activity.binding.episodesSection.top)
            else -> DetailActionRunner(activity, 2).run()
        }
    }
}

/** Scrolls the episode list to the highlighted row and outlines it. */
class EpisodeHighlightTask(
    private val activity: DetailActivity,
    private val adapterIndex: Int,
    private val episodeId: String,
    private val kind: Int,
) : Runnable {
    override fun run() {
        if (activity.isFinishing || activity.isDestroyed) return
        activity.binding.rvEpisodes.scrollToPosition(adapterIndex)
        activity.binding.rvEpisodes.removeItemDecoration(activity.episodeHighlighter)
        activity.binding.rvEpisodes.addItemDecoration(activity.episodeHighlighter)
        activity.episodeHighlighter.highlight(episodeId)
    }
}
