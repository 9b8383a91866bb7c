/*
 * Every click of the detail screen, one class told apart by the id given with each view. Clicks
 * that need the post do nothing until it has loaded.
 */
package detail

import android.content.Intent
import android.net.Uri
import android.view.View
import app.download2.DownloadDialogs
import app.download2.showDownloadSourcePicker
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.comments.CommentThreadActivity
import com.garvenix.orgs.ui.detail.DetailActivity
import persist.PrefWriter
import push.PushDispatcher
import storage.Prefs
import util.Views

class DetailClickListener(private val activity: DetailActivity, private val actionId: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        val act = activity
        when (actionId) {
            0 -> act.handleBackNavigation()
            1 -> if (act.post != null) act.runRemoteAction("mylist")
            2 -> act.startActivity(
                Intent(act, CommentThreadActivity::class.java)
                    .putExtra("work_id", act.postId)
                    .putExtra("content_type", "poster"),
            )
            // The listener (app.detail.DetailClickListener) does these jobs: 9 the
            // description, 0 the season sheet, 23 and any other the tile modes, 2 the resume card, 4 sharing,
            // 18 the trailer preview.
            3 -> app.detail.DetailClickListener(act, 9).onClick(view)
            4, 5 -> act.showReviewSheet()
            6 -> app.detail.DetailClickListener(act, 0).onClick(view)
            // The other order's first page comes from the server (EpisodeLoadTask).
            7 -> {
                act.toggleEpisodeOrder()
                act.loadEpisodeOrder()
            }
            8 -> act.openSeasonPicker()
            9 -> app.detail.DetailClickListener(act, 23).onClick(view)
            10 -> app.detail.DetailClickListener(act, 24).onClick(view)
            11 -> if (act.bannerUrl.isNotBlank()) {
                runCatching { act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(act.bannerUrl))) }
            }
            12 -> app.detail.DetailClickListener(act, 2).onClick(view)
            13 -> act.sharePost()
            19 -> app.detail.DetailClickListener(act, 4).onClick(view)
            // The bell (kind 17) subscribes through FirebaseMessaging, which has no
            // FirebaseApp in this build.
            14 -> {
                val subscribed = Prefs.sp.getString(act.bellKey(), null) == "1"
                PrefWriter.putString(Prefs.sp, act.bellKey(), if (subscribed) "0" else "1")
                PushDispatcher.setSubscribed(act.postId, !subscribed)
                act.refreshBellFab()
            }
            15 -> app.detail.DetailClickListener(act, 18).onClick(view)
            16 -> {
                val movie = act.post ?: return
                if (!movie.isSerie) {
                    act.playSources(act.postId, movie.primaryTitle, movie.sources)
                } else {
                    // A series starts with the first shown episode of the chosen season.
                    val first = act.allEpisodes.firstOrNull() ?: return
                    DetailCallback(act, 0).invoke(first)
                }
            }
            17 -> if (act.post != null) act.runRemoteAction("like")
            18 -> if (act.post != null) act.runRemoteAction("dislike")
            // A film's download: the unlock gate, then the download's server sheet.
            20 -> {
                val movie = act.post ?: return
                if (!movie.isSerie) DownloadDialogs.showDownloadGate(act, act.postId) { DownloadDialogs.showDownloadSourcePicker(act, movie) }
            }
            else -> Views.toast(act, act.getString(R.string.content_unavailable))
        }
    }
}
