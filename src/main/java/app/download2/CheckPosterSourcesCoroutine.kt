/*
 * Fetches the full poster, and drops the result silently if the session generation changed or the
 * activity is finishing or destroyed during the fetch; otherwise it shows one of three outcomes.
 */
package app.download2

import androidx.appcompat.app.AppCompatActivity
import app.artwork.ViewUtils
import app.library.SessionStore
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.data.remote.RemoteRepository

/**
 * Refetches [poster] and shows its download sources, or a message when the
 * poster can't be loaded or has no playable source.
 */
internal suspend fun checkPosterSources(
    activity: AppCompatActivity,
    poster: Poster,
    generation: Long,
) {
    val fullPoster = RemoteRepository.fetchContent(poster.id)
    // The generation is compared after the suspending fetch, so a stale result shows no toast or
    // sheet.
    if (generation != SessionStore.sessionGeneration) return
    if (activity.isDestroyed || activity.isFinishing) return
    when {
        fullPoster == null -> ViewUtils.showToast(activity, activity.getString(R.string.download_error))
        // A poster whose sources all fail the playable filter gets a message instead of an empty
        // sheet.
        DownloadDialogs.filterPlayableSources(fullPoster.sources).isEmpty() ->
            ViewUtils.showToast(activity, activity.getString(R.string.player_no_source))
        else -> DownloadDialogs.showDownloadSourcePicker(activity, fullPoster)
    }
}
