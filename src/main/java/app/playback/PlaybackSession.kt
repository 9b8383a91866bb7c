/*
 * PlaybackSession holds everything one playback hand-off needs: the item's identity, its source
 * list and current index, the player, data source and ad state, plus playback fields that only
 * code in this module may set. Code that keeps a session around re-checks the validity test before
 * using it. Session is the immutable bundle of one playback: the ExoPlayer, source and quality
 * choice, identifying strings, the network client and series position.
 */
package app.playback

import androidx.media3.exoplayer.ExoPlayer
import app.library.SessionStore
import com.garvenix.orgs.data.remote.ServerConfigManager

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

class PlaybackSession(
    val kind: String,
    val key: String,
    val title: String,
    val image: String,
    var sources: List<com.garvenix.orgs.data.model.Source>,
    var index: Int,
    var player: ExoPlayer,
    var dataSource: RuleHttpClient?,
    val ads: app.state.AdSession,
    val providerType: Long,
    val origin: String,
    var resumed: Boolean,
    val live: Boolean,
    val interactionKey: String,
    val reportKey: String,
    val adTarget: String,
    val hasAds: Boolean
) {

    /**
     * The registry closes this controller and sets it to null when it tears the session down.
     */
    var playbackController: StreamController? = null
        internal set
    var isPlaying: Boolean = false
        internal set
    var currentKey: String = key
        internal set
    var label: String = ""
        internal set
    var progress: SourceSelector = SourceSelector()
        internal set
    /** Whether leaving the player ends the screen (PlayerFinishAction mode 0), and the value it leaves with. */
    @JvmField
    var finishOnExit = false
    @JvmField
    var exitValue = 0L

    // The session is only usable while it belongs to the current generation and API origin.
    fun isValid(): Boolean = providerType == SessionStore.sessionGeneration && origin == ServerConfigManager.apiConfig.getApiOrigin()
}
