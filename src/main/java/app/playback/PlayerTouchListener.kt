/*
 * Turns touches on the player surface into gestures, with kind choosing the handling. For kind 0,
 * each event goes through three stages on the activity. First comes a follow-up tap near either
 * edge during double-tap seeking, then the shared gestureDetector, then a drag state machine in
 * adPosition that locks one gesture per touch (1 seek, 2 brightness, 3 volume, 4 pinch).
 * ACTION_DOWN records the start point and starting values, ACTION_MOVE adjusts relative to them,
 * and ACTION_UP or ACTION_CANCEL commits or resets. Other kinds only time successive lifts for a
 * delegate.
 */
package app.playback

import android.media.AudioManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import app.artwork.ViewUtils
import app.diagnostics.SwitchTask as ViewAction
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.player.PlayerActivity
import kotlin.math.abs
import kotlin.math.hypot

/**
 * When kind is 0, target must be a PlayerActivity; for any other kind it must be a t5.j_2, or the
 * first touch throws ClassCastException.
 */
class PlayerTouchListener(
    @JvmField val kind: Int,
    @JvmField val target: Any,
) : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        when (kind) {
            0 -> {
                val playerCaptionView = target as PlayerActivity
                playerCaptionView.adController2 = ViewAction(20, v)

                // Any lift, cancel or change in finger count ends a volume boost, whichever branch
                // then handles the event.
                if (event.actionMasked in intArrayOf(MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_POINTER_DOWN)) {
                    playerCaptionView.resetVolumeBoost()
                }

                // A quick tap near either edge right after an earlier tap continues double-tap seeking.
                if (event.actionMasked == MotionEvent.ACTION_DOWN &&
                    !playerCaptionView.isAttached &&
                    playerCaptionView.seekTapCount != 0 &&
                    SystemClock.uptimeMillis() - playerCaptionView.lastPositionMs2 <= 900L) {
                    // coerceAtLeast(1) keeps the zones defined before layout; with width 1000,
                    // only x below 350 or above 650 qualifies.
                    val viewWidth = playerCaptionView.binding.tapArea.width.coerceAtLeast(1)
                    val x = event.x
                    if (x < viewWidth * 0.35f || event.x > viewWidth * 0.65f) {
                        // The detector already saw the previous touch, so a cancelled copy clears
                        // its pending state; obtain takes the copy from a pool, so it is recycled.
                        val cancelEvent = MotionEvent.obtain(event)
                        cancelEvent.action = MotionEvent.ACTION_CANCEL
                        playerCaptionView.gestureDetector.onTouchEvent(cancelEvent)
                        cancelEvent.recycle()
                        // From here until the lift, isAdPlaying2 routes every event to the block
                        // below, with the down point stored in subtitleScale and brightnessLevel.
                        playerCaptionView.isAdPlaying2 = true
                        playerCaptionView.subtitleScale = event.x
                        playerCaptionView.brightnessLevel = event.y
                        playerCaptionView.hideSeekLabels()
                        return true
                    }
                }

                // While the follow-up tap is active, events are consumed here and never reach the
                // gestureDetector or the drag modes.
                if (playerCaptionView.isAdPlaying2) {
                    when (event.actionMasked) {
                        MotionEvent.ACTION_UP -> {
                            playerCaptionView.isAdPlaying2 = false
                            // It counts as a tap only if the finger stayed within getDimension on
                            // both axes; with width 1000, a lift at x 300 seeks with direction -1.
                            if (abs(event.x - playerCaptionView.subtitleScale) < playerCaptionView.getDimension() &&
                                abs(event.y - playerCaptionView.brightnessLevel) < playerCaptionView.getDimension()) {
                                val direction = if (event.x < playerCaptionView.binding.tapArea.width / 2f) -1 else 1
                                playerCaptionView.onSeekDelta(event.x, event.y, direction)
                            }
                        }
                        MotionEvent.ACTION_CANCEL,
                        MotionEvent.ACTION_POINTER_DOWN -> playerCaptionView.isAdPlaying2 = false
                    }
                    return true
                }

                playerCaptionView.gestureDetector.onTouchEvent(event)

                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        playerCaptionView.subtitleScale = event.x
                        playerCaptionView.brightnessLevel = event.y
                        playerCaptionView.adPosition = 0
                        // A negative screenBrightness means the window follows the system setting,
                        // so brightness drags start from 0.5.
                        val screenBrightness = playerCaptionView.window.attributes.screenBrightness
                        playerCaptionView.volumeRatio = if (screenBrightness < 0f) 0.5f else screenBrightness
                        playerCaptionView.scaleModeIndex = playerCaptionView.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                        // Start value for seek drags, taken from e1() of player, or 0 when player
                        // is null.
                        playerCaptionView.lastTapTime = playerCaptionView.player?.currentPosition ?: 0L
                        // Keeps the pending hide from firing mid-gesture; scheduleHideControls
                        // posts it again on lift or cancel.
                        playerCaptionView.handler.removeCallbacks(playerCaptionView.hideControlsRunnable)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Pinch: switch the aspect mode once the finger distance grows or shrinks enough.
                        if (playerCaptionView.adPosition == 4 && event.pointerCount >= 2) {
                            val dist = hypot(
                                (event.getX(0) - event.getX(1)).toDouble(),
                                (event.getY(0) - event.getY(1)).toDouble()
                            ).toFloat()
                            val ratio5 = if (playerCaptionView.captionScale > 0f) dist / playerCaptionView.captionScale else 1f
                            when {
                                ratio5 > 1.35f && playerCaptionView.aspectMode == 0 -> {
                                    playerCaptionView.captionScale = dist
                                    playerCaptionView.setAspectMode(1)
                                    return true
                                }
                                ratio5 < 0.70f && playerCaptionView.aspectMode != 0 -> {
                                    playerCaptionView.captionScale = dist
                                    playerCaptionView.setAspectMode(0)
                                }
                            }
                            return true
                        }
                        if (playerCaptionView.isAttached) {
                            return true
                        }
                        val brightnessLevelDelta = event.x - playerCaptionView.subtitleScale
                        val lastTapFraction = event.y - playerCaptionView.brightnessLevel
                        if (playerCaptionView.savedVolume > 0f && (abs(brightnessLevelDelta) >= playerCaptionView.getDimension() || abs(lastTapFraction) >= playerCaptionView.getDimension())) {
                            playerCaptionView.resetVolumeBoost()
                        }
                        // Pick the gesture mode: 1 seek, 2 brightness (left half), 3 volume (right half).
                        if (playerCaptionView.adPosition == 0) {
                            // The mode is chosen once per touch, only after the finger leaves the
                            // getDimension slop, and it holds until lift or cancel resets it to 0;
                            // live streams never get seek mode.
                            if (abs(brightnessLevelDelta) < playerCaptionView.getDimension() &&
                                abs(lastTapFraction) < playerCaptionView.getDimension()) return true
                            playerCaptionView.adPosition = when {
                                abs(brightnessLevelDelta) > abs(lastTapFraction) && !playerCaptionView.isLive -> 1
                                // The side comes from the down x, not the current x: with width
                                // 1000, a vertical drag starting at x 400 adjusts brightness even
                                // if it drifts right.
                                playerCaptionView.subtitleScale < playerCaptionView.binding.tapArea.width / 2f -> 2
                                else -> 3
                            }
                        }
                        // With one finger left after a pinch, adPosition stays 4, which matches
                        // none of these branches.
                        when (playerCaptionView.adPosition) {
                            1 -> {
                                // A full-width drag moves 90 s: with width 1000, +250 px adds
                                // 22,500 ms to lastTapTime.
                                val seekMs = brightnessLevelDelta / playerCaptionView.binding.tapArea.width.coerceAtLeast(1) * 90_000f
                                // A positive Q0() caps the target; otherwise Long.MAX_VALUE leaves
                                // only the lower bound of 0.
                                val duration = playerCaptionView.player?.duration?.takeIf { it > 0L } ?: Long.MAX_VALUE
                                playerCaptionView.savedPositionMs = (playerCaptionView.lastTapTime + seekMs.toLong()).coerceIn(0L, duration)
                                // The label shows the offset from the start value, while the
                                // absolute target waits in savedPositionMs until lift.
                                playerCaptionView.binding.seekTimeText.text = playerCaptionView.formatSeekOffset(playerCaptionView.savedPositionMs - playerCaptionView.lastTapTime)
                                ViewUtils.setVisible(playerCaptionView.binding.seekTimeText, true)
                                ViewUtils.setVisible(playerCaptionView.binding.seekBarLayout, false)
                            }
                            2 -> {
                                val frameHeight = playerCaptionView.binding.tapArea.height.coerceAtLeast(1)
                                // Dragging up raises brightness and a full-height drag spans the
                                // whole range: from 0.5, moving up a quarter of the height gives
                                // 0.75.
                                val brightness = (playerCaptionView.volumeRatio - lastTapFraction / frameHeight).coerceIn(0.02f, 1f)
                                val attributes = playerCaptionView.window.attributes
                                attributes.screenBrightness = brightness
                                // The attributes must be assigned back to the window for the
                                // change to apply.
                                playerCaptionView.window.attributes = attributes
                                playerCaptionView.showProgress(playerCaptionView.getString(2131887137), (brightness * 100).toInt(), false)
                            }
                            3 -> {
                                val videoUri = playerCaptionView.binding.tapArea.height.coerceAtLeast(1)
                                val episodeTitle = playerCaptionView.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
                                // The same mapping, scaled to max volume: with max 15 and start 5,
                                // moving up a third of the height gives 10.
                                val b = (playerCaptionView.scaleModeIndex - lastTapFraction / videoUri * episodeTitle).toInt().coerceIn(0, episodeTitle)
                                playerCaptionView.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, b, 0)
                                playerCaptionView.showProgress(playerCaptionView.getString(R.string.player_seek_volume), b * 100 / episodeTitle, false)
                            }
                        }
                    }
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> {
                        // Only a lift commits a seek; cancel discards it, and -1 means no target
                        // was set.
                        if (event.actionMasked == MotionEvent.ACTION_UP &&
                            playerCaptionView.adPosition == 1 &&
                            playerCaptionView.savedPositionMs >= 0) {
                            if (playerCaptionView.isCasting) playerCaptionView.seekTo(playerCaptionView.savedPositionMs)
                            else playerCaptionView.player?.seekTo(playerCaptionView.savedPositionMs)
                        }
                        if (playerCaptionView.adPosition == 2 || playerCaptionView.adPosition == 3) {
                            ViewUtils.setVisible(playerCaptionView.binding.seekTimeText, false)
                        }
                        if (playerCaptionView.adPosition == 1) playerCaptionView.hideTimeViews()
                        // Reset for the next touch; -1 is the no-target sentinel checked above.
                        playerCaptionView.adPosition = 0
                        playerCaptionView.savedPositionMs = -1L
                        playerCaptionView.scheduleHideControls()
                    }
                    MotionEvent.ACTION_POINTER_DOWN -> {
                        // A second finger starts pinch mode from the current finger distance.
                        if (event.pointerCount >= 2) {
                            // This overrides any mode already locked, so a drag becomes a pinch
                            // once a second finger lands.
                            playerCaptionView.adPosition = 4
                            playerCaptionView.captionScale = hypot(
                                (event.getX(0) - event.getX(1)).toDouble(),
                                (event.getY(0) - event.getY(1)).toDouble()
                            ).toFloat()
                        }
                    }
                }
                return true
            }
            else -> {
                val delegate = target as t5.j_2
                if (event.action == MotionEvent.ACTION_UP) {
                    // A negative gap, or more than 300 ms since the previous lift, clears m before
                    // u() runs; a quicker lift keeps m true.
                    val elapsed = System.currentTimeMillis() - delegate.o
                    if (elapsed < 0L || elapsed > 300L) {
                        delegate.m = false
                    }
                    delegate.u()
                    // m and the timestamp are refreshed after every lift, so each lift is measured
                    // against the one before.
                    delegate.m = true
                    delegate.o = System.currentTimeMillis()
                }
                return false
            }
        }
    }
}
