/*
 * The detail screen's list and sheet callbacks, one class told apart by kind: 0 plays an episode
 * row, 1 keeps an episode row as the title's resume point, 2 shows a new rating from the review
 * sheet, 3 and 4 open a similar or recommended title.
 */
package detail

import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.ui.detail.DetailActivity
import storage.Prefs

class DetailCallback(private val activity: DetailActivity, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> {
                val item = p1 as EpisodeItem
                activity.playSources(item.episode.id, activity.seasonLabel(activity.selectedSeasonIndex) + " · " + item.number, item.episode.sources)
            }
            1 -> {
                val item = p1 as EpisodeItem
                Prefs.sp.edit()
                    .putString(Prefs.userKey("resume_post_id"), activity.postId)
                    .putString(Prefs.userKey("resume_episode_id"), item.episode.id)
                    .putString(Prefs.userKey("resume_text"), activity.seasonLabel(activity.selectedSeasonIndex) + " · " + item.number)
                    .apply()
                activity.handleResumeWatching()
            }
            2 -> activity.renderRating(p1 as Double)
            else -> {
                val poster = p1 as Poster
                activity.startActivity(Navigator.intentDetail(activity, poster.id, poster.primaryTitle, poster.subtitle, poster.image, poster.cover))
            }
        }
    }
}
