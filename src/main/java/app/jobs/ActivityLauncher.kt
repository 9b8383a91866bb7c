/*
 * Opens the title, episode and actor screens from any list. A poster opens the detail screen with
 * its title, label and art as prefill, so the screen shows them before its own load ends. The
 * interstitial form shows the poster click's interstitial first, then opens the same screen.
 */
package app.jobs

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.ads.AdManager
import app.ads.AdShowAction
import app.detail.DetailUtils
import com.garvenix.orgs.data.model.Actor
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.ui.actor.ActorActivity

object ActivityLauncher {

    fun openPoster(context: Context, poster: Poster) {
        if (poster.id.isBlank()) return
        context.startActivity(
            DetailUtils.detailIntent(context, poster.id, poster.title, poster.label, poster.image, poster.cover)
        )
    }

    /** The detail screen opened from a list of history items. */
    fun navigateToMediaDetail(context: Context, poster: Poster) = openPoster(context, poster)

    fun openPosterWithInterstitial(
        context: Context,
        id: String,
        title: String?,
        subtitle: String?,
        image: String?,
        cover: String?,
    ) {
        if (id.isBlank()) return
        val open = { context.startActivity(DetailUtils.detailIntent(context, id, title, subtitle, image, cover)) }
        val activity = context as? Activity
        if (activity == null) return open()
        // The poster click's interstitial first (AdShowAction); with no ad the screen opens at once.
        val placement = "content_poster_click_interstitial"
        val units = AdManager.interstitialUnits(placement)
        AdShowAction(!AdManager.hasAds(placement) || units.isEmpty(), open, activity, units, placement).invoke()
    }

    /** Opens the title at [episode], asking the detail screen to prepare its playback. */
    fun openEpisode(context: Context, id: String, episode: String, title: String, image: String) {
        if (id.isBlank()) return
        context.startActivity(
            DetailUtils.detailIntent(context, id, title, null, image, null)
                .putExtra("prepare_playback", true)
                .putExtra("prepare_episode", episode)
        )
    }

    /**
     * Starts the playback the detail screen was opened for (DetailActionRunner kind 0): the
     * episodeId episode, looked up on the server, in its season, prepared by PlaybackLauncher; without
     * an episode id, play starts as the play button does.
     */
    fun startPreparation(
        activity: com.garvenix.orgs.ui.detail.DetailActivity, postId: String, episodeId: String, title: String,
        image: String, start: Int, carryOn: Boolean, quality: String,
    ) {
        if (episodeId.isBlank()) {
            activity.binding.btnPlay.performClick()
            return
        }
        activity.lookupEpisode(episodeId) { episode, seasonId ->
            val seasonIndex = activity.seasons.indexOfFirst { it.id == seasonId }
            if (seasonIndex >= 0 && seasonIndex != activity.selectedSeasonIndex) {
                activity.selectedSeasonIndex = seasonIndex
                activity.binding.txtSeason.text = activity.seasonLabel(seasonIndex)
                activity.reloadEpisodes()
            }
            // The preparation: PlaybackLauncher gets a server's player ready here and
            // opens the player with it (PrepareCoroutine).
            app.playback.PlaybackLauncher.start(activity, postId, episodeId, title, image, start, carryOn, quality, null)
        }
    }

    fun openActor(context: Context, actor: Actor) {
        if (actor.id.isBlank()) return
        context.startActivity(
            Intent(context, ActorActivity::class.java)
                .putExtra("actor_id", actor.id)
                .putExtra("actor_name", actor.name)
                .putExtra("actor_image", actor.image)
                .putExtra("actor_bio", actor.bio)
        )
    }
}
