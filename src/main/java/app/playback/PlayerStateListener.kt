/*
 * Reacts to status callbacks from the cast player by syncing the activity's position tracker and
 * play/pause button. It acts only when this listener's player is the activity's active cast player
 * and is playing the activity's current URL.
 */
package app.playback

import com.garvenix.orgs.ui.player.PlayerActivity

class PlayerStateListener(private val activity: PlayerActivity, private val player: b4.i_2) : b4.h_2() {
    override fun e() {
        if (activity.castPlayer !== player || !activity.isCasting) {
            return
        }
        val currentMediaInfo = player.d()
        // A missing media info maps to null, and a missing URL maps to an empty string, so neither
        // matches a set currentUrl.
        if (!(if (currentMediaInfo != null) (currentMediaInfo.H ?: "") else null).equals(activity.currentUrl)) {
            return
        }
        // This state combination shows the error message and skips the position update.
        if (player.f() == 1 && player.b() == 4) {
            activity.showErrorMessage()
            return
        }
        val position = player.a()
        val playing = player.m() || player.i()
        val tracker = activity.castPositionTracker
        if (tracker.enabled) {
            // A negative position is clamped to 0 before it reaches the tracker.
            tracker.position = position.coerceAtLeast(0L)
            tracker.playing = playing
        }
        activity.updatePlayPauseButton()
    }
}
