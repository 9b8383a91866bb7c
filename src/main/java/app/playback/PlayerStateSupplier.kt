/*
 * A single function object whose type selects one of many queries or actions on PlayerActivity.
 * Query branches return values such as lists, indices, sizes or flags. Action branches run side
 * effects and return Unit.
 */
package app.playback

import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.view.GestureDetector
import app.artwork.ViewUtils
import app.library.HistorySync
import app.library.PrefsWriter
import app.library.SessionStore
import app.ui2.MultiModeGestureListener
import com.garvenix.orgs.ui.player.PlayerActivity
import com.garvenix.orgs.R

class PlayerStateSupplier(private val activity: PlayerActivity, private val type: Int) : () -> Any? {
    override fun invoke(): Any? = when (type) {
        0 -> activity.availableQualities
        1 -> activity.selectedQuality
        2 -> {
            // An interval missing from SEEK_INTERVALS falls back to index 0.
            val index = PlayerActivity.SEEK_INTERVALS.indexOf(activity.seekInterval)
            if (index >= 0) index else 0
        }
        3 -> activity.audioTracks
        4 -> activity.subtitleTracks
        5 -> {
            activity.showSettings()
            Unit
        }
        6 -> {
            val scale = activity.subtitlePosition
            // Buckets the subtitle scale: below 0.06 gives 0, below 0.13 gives 1, and anything
            // else gives 2, so 0.1 maps to 1.
            if (scale < 0.06f) 0 else if (scale < 0.13f) 1 else 2
        }
        // Drops the saved resume entry for this item. apply() returns Unit, like the other
        // actions.
        7 -> SessionStore.sp.edit().remove(activity.resumeKey()).apply()
        8 -> {
            // The nearby Wi-Fi permission exists only from API 33, so older versions request
            // nothing.
            if (Build.VERSION.SDK_INT >= 33) {
                activity.askNearby.launch("android.permission.NEARBY_WIFI_DEVICES")
            }
            Unit
        }
        9 -> {
            // Cast settings first, then wireless settings, then a message.
            runCatching { activity.startActivity(Intent("android.settings.CAST_SETTINGS")) }.onFailure {
                runCatching { activity.startActivity(Intent("android.settings.WIRELESS_SETTINGS")) }.onFailure {
                    activity.toastShort(activity.getString(R.string.player_state_supplier_toast))
                }
            }
            Unit
        }
        10 -> {
            activity.castDialog = null
            Unit
        }
        // Each call builds a new GestureDetector.
        11 -> GestureDetector(activity, MultiModeGestureListener(activity, 1))
        12 -> ViewUtils.dpToPx(activity, 12f)
        13 -> activity.getSystemService("audio") as AudioManager
        14 -> {
            activity.hideOverlay()
            Unit
        }
        15 -> activity.isPlayerReady() && activity.player?.isPlaying == true
        // Extends type 15 with the lock check, and excludes picture-in-picture, which is only
        // checked on API 24 and later.
        16 -> activity.isPlayerReady() && activity.player?.isPlaying == true && !activity.isLocked &&
            !(Build.VERSION.SDK_INT >= 24 && activity.isInPictureInPictureMode)
        // Orientation 2 is landscape, and the player container must also be wider than it is tall.
        17 -> activity.resources.configuration.orientation == 2 &&
            activity.binding.playerContainer.width > activity.binding.playerContainer.height

        18 -> {
            // Value 6 is sensor landscape. This branch returns false rather than Unit.
            activity.requestedOrientation = 6
            false
        }
        19 -> {
            activity.pausedExternally = true
            activity.wasPlaying = activity.player?.playWhenReady == true
            activity.player?.pause()
            Unit
        }
        20 -> {
            activity.restartPlayback()
            Unit
        }
        else -> {
            val postId = activity.postId
            synchronized(HistorySync.lock) {
                if (HistorySync.readPolicy(HistorySync.currentSession()).enabled) {
                    SessionStore.sp.edit().putString(SessionStore.accountKey("resume_post_id"), postId).apply()
                }
            }
            HistorySync.runIfEnabled(PrefsWriter(activity.episodeId, 0))
            Unit
        }
    }
}
