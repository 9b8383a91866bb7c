/*
 * Gesture listener whose mode picks the target. Mode 0 drives a ZoomImageView; any other mode
 * casts the target to PlayerActivity, and long press and single tap act only in mode 1. The zoom
 * mode toggles zoom on double tap and sets pendingClick on tap up. The player mode changes speed
 * on long press, seeks or toggles playback on double tap, and may invoke adController2 on a
 * confirmed single tap. A target that does not match its mode fails the cast with
 * ClassCastException.
 */
package app.ui2

import android.os.SystemClock
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.media3.exoplayer.ExoPlayer
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.common.ZoomImageView
import com.garvenix.orgs.ui.player.PlayerActivity

class MultiModeGestureListener
    (private val target: KeyEvent.Callback, private val mode: Int) :
    GestureDetector.SimpleOnGestureListener() {

    // GestureDetector delivers taps, long presses and double taps only when onDown returns true.
    override fun onDown(e: MotionEvent): Boolean = true

    override fun onLongPress(e: MotionEvent) {
        when (mode) {
            1 -> {
                val activity: PlayerActivity = target as PlayerActivity
                if (!activity.isAttached) {
                    val player: ExoPlayer? = activity.player
                    if (player != null) {
                        val localCore: ExoPlayer = player
                        // This acts only when the player is playing and savedVolume is not
                        // positive. savedVolume then keeps the current playbackSpeed before
                        // setPlaybackSpeed(2.0f) is called, so a second long press does not overwrite the stored
                        // value.
                        if (localCore.isPlaying && activity.savedVolume <= 0f) {
                            activity.savedVolume = activity.playbackSpeed
                            localCore.setPlaybackSpeed(2.0f)
                            activity.showProgress(activity.getString(R.string.loading), 100, true)
                        }
                    }
                }
            }

            else -> super.onLongPress(e)
        }
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean =
        when (mode) {
            1 -> {
                val activity: PlayerActivity = target as PlayerActivity
                // Example: with retryCount2 at 1 and lastPositionMs2 700 ms ago, the tap counts as
                // confirmed and adController2 is not called. After 1000 ms it would be called.
                val confirmed: Boolean =
                    activity.retryCount2 != 0 &&
                            SystemClock.uptimeMillis() - activity.lastPositionMs2 <= 900L
                if (!confirmed) activity.adController2?.invoke()
                true
            }

            else -> super.onSingleTapConfirmed(e)
        }

    override fun onDoubleTap(e: MotionEvent): Boolean =
        when (mode) {
            0 -> {
                val view: ZoomImageView = target as ZoomImageView
                // A scale above 1.1 returns to fit. Otherwise the view zooms to 2.5x around the
                // tapped point.
                if (view.currentScale > 1.1f) view.fitImage() else view.zoomTo(2.5f, e.x, e.y)
                true
            }

            else -> {
                val activity: PlayerActivity = target as PlayerActivity
                if (!activity.isAttached) {
                    // The floor of 1 keeps the split points defined. With a width of 1000, taps
                    // below x=350 seek back, above 650 seek forward, and between them toggle
                    // playback.
                    val width: Int = activity.binding.tapArea.width.coerceAtLeast(1)
                    activity.hideSeekLabels()
                    when {
                        e.x < width * 0.35f -> activity.onSeekDelta(e.x, e.y, -1)
                        e.x > width * 0.65f -> activity.onSeekDelta(e.x, e.y, 1)
                        else -> {
                            // A centre double tap resets retryCount2, so a following single tap is
                            // not treated as confirmed.
                            activity.retryCount2 = 0
                            activity.togglePlayPause()
                        }
                    }
                }
                true
            }
        }

    override fun onSingleTapUp(e: MotionEvent): Boolean =
        when (mode) {
            0 -> {
                (target as ZoomImageView).pendingClick = true
                true
            }

            else -> super.onSingleTapUp(e)
        }
}
