/*
 * Immutable bundle of one playback: the ExoPlayer, source and quality choice, identifying strings,
 * the network client and series position.
 */
package app.playback

import androidx.media3.exoplayer.ExoPlayer

data class Session(
    val player: ExoPlayer,
    val sources: List<*>?,
    val resolved: List<*>,
    val sourceIndex: Int,
    val qualityIndex: Int,
    val automatic: Boolean,
    val postId: String,
    val episodeId: String,
    val title: String,
    val image: String,
    val network: RuleHttpClient,
    val isSerie: Boolean,
    val seasons: List<*>,
    val seasonIndex: Int,
    val episodeIndex: Int,
)
