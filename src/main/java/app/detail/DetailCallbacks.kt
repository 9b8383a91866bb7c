/*
 * Routes callbacks from the detail screen's lists and pickers to DetailActivity. A DetailCallbacks
 * is built with a kind and invoked with one untyped argument whose type must match that kind: Int
 * for the page check and the season picker, or Actor, Poster, Double, Boolean or EpisodeRow.
 * Selecting an episode records resume history, redraws that row and then asks the activity to load
 * the episode's season.
 */
package app.detail

import android.widget.TextView
import app.artwork.ViewUtils
import app.download.ActionInvoker
import app.jobs.ActivityLauncher
import app.library.HistorySync
import app.library.PrefsWriter
import app.library.SessionStore
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Actor
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.ui.detail.DetailActivity

/**
 * An argument that does not fit the kind's cast throws ClassCastException; kind 0 returns a
 * Boolean and every other kind returns Unit.
 */
class DetailCallbacks(
    private val activity: DetailActivity,
    private val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            // Integer division rounds down to the page start: position 47 gives 47 / 20 * 20 = 40.
            0 -> {
                // Pages hold 20 items; checks the page containing this position
                return activity.failedPages.contains((p1 as Int) / 20 * 20)
            }

            1 -> {
                val actor = p1 as Actor
                ActivityLauncher.openActor(activity, actor)
            }

            2 -> {
                val poster = p1 as Poster
                ActivityLauncher.openPoster(activity, poster)
            }

            3 -> {
                // season picker
                val i = p1 as Int
                // Reselecting the current season, or an index outside seasons, does nothing;
                // otherwise the label is updated and the episodes reload.
                if (i != activity.selectedSeasonIndex && i in activity.seasons.indices) {
                    activity.selectedSeasonIndex = i
                    (activity.seasonControls.seasonLabel as TextView).text = activity.seasonLabel(i)
                    activity.episodesLoading = false
                    activity.reloadEpisodes()
                }
            }

            4 -> {
                activity.renderRating(p1 as Double)
            }

            5 -> {
                if (p1 as Boolean) ViewUtils.showToast(activity, activity.getString(R.string.added_to_favorites))
            }

            6 -> {
                // episode selected
                val item = p1 as EpisodeRow
                val act = activity
                val pid = act.postId

                // The resume post id is stored under an account-scoped key, and only while the
                // current session's policy is enabled.
                synchronized(HistorySync.lock) {
                    if (HistorySync.readPolicy(HistorySync.currentSession()).enabled) {
                        SessionStore.sp.edit().putString(SessionStore.accountKey("resume_post_id"), pid).apply()
                    }
                }

                val episode = item.episode
                HistorySync.runIfEnabled(PrefsWriter(episode.id, 0))

                val seasonTitle = act.seasonLabel(act.selectedSeasonIndex)
                val episodeLbl = act.getString(R.string.episode, item.number)
                val data = "$seasonTitle · $episodeLbl"
                HistorySync.runIfEnabled(PrefsWriter(data, 1))

                val episodeId = episode.id
                val adapter = act.episodeAdapter
                // Linear scan for the row with the same episode id; -1 when there is none, so only
                // a row that was found is redrawn.
                val index =
                    (0 until adapter.itemCount).firstOrNull { adapter.getEpisodeItem(it)?.episode?.id == episodeId } ?: -1
                index.takeIf { it >= 0 }?.let { adapter.notifyItemChanged(it) }
                act.handleResumeWatching()
                act.requestSeasonLoad(episode.id, ActionInvoker(act, 3, item))
            }

            else -> {
                // Any kind above 6 lands here and does nothing while poster is null.
                val row = p1 as EpisodeRow
                val act = activity
                act.post?.let { act.requestSeasonLoad(row.episode.id, ActionInvoker(act, 2, it)) }
            }
        }
        return Unit
    }
}
