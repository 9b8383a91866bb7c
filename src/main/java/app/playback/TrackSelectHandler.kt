/*
 * Applies the quality picked in the quality popup. The options were read when the popup opened;
 * if the player's tracks or quality list changed since then, the pick is matched by its label
 * against the current options, and a label no longer offered is dropped. A different player (the
 * screen moved on) drops the pick too.
 */
package app.playback

import androidx.media3.common.Player
import androidx.media3.common.Tracks
import com.garvenix.orgs.ui.player.PlayerActivity

class TrackSelectHandler(
    private val activity: PlayerActivity,
    private val player: Player,
    private val qualityIndex: Int,
    private val qualityList: List<QualityOption>,
    private val tracks: Tracks,
    private val options: List<QualityOption>,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        if (activity.player !== player || activity.isFinishing || activity.isDestroyed) return
        val picked = options.getOrNull(index) ?: return
        if (player.currentTracks == tracks && activity.qualityList == qualityList) {
            if (index != qualityIndex || activity.qualityIndex != qualityIndex) activity.selectQuality(options, index)
            return
        }
        val current = activity.getQualityOptions()
        val match = current.indexOfFirst { it.label == picked.label }
        if (match >= 0) activity.selectQuality(current, match)
    }
}
