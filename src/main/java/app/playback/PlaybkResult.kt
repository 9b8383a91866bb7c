/*
 * What PlaybackPreparer.prepareMedia hands back once a variant is ready: the prepared player (its
 * caller now owns it), the source list and the variants resolved for the chosen source, the source
 * and quality indices, whether quality was picked automatically, the item's identity and the
 * network client the player reads through (network, which releaseSession closes).
 */
package app.playback

import androidx.media3.exoplayer.ExoPlayer
import com.garvenix.orgs.data.model.Source

data class PlaybkResult(
    val player: ExoPlayer,
    val sources: List<Source>,
    val resolved: List<*>,
    val sourceIndex: Int,
    val qualityIndex: Int,
    val automatic: Boolean,
    val postId: String,
    val episodeId: String,
    val title: String,
    val image: String,
    val client: RuleHttpClient,
    val hasEpisodeId: Boolean,
    // The series position PrepareCoroutine (PlayerLaunchCoroutine) copies in from the loaded episode.
    val seasons: List<*> = emptyList<Any>(),
    val season: Int = 0,
    val episode: Int = 0,
    val isSerie: Boolean = false,
) {
    val network: RuleHttpClient get() = client
}
