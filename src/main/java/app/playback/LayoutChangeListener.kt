/*
 * Calls PlayerActivity.onPlayerViewResized with the captured ref and activity whenever an observed
 * view's width or height changes.
 */
package app.playback

import android.view.View
import com.garvenix.orgs.ui.player.PlayerActivity

class LayoutChangeListener(
    val ref: kotlin.jvm.internal.Ref.BooleanRef,
    val activity: PlayerActivity,
    val mode: Int
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // React only when the view's size has changed
        when (mode) {
            0 -> {
                // Sizes are compared, not positions: a view moved from left 0, right 100 to left
                // 10, right 110 keeps width 100 and triggers no call.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    PlayerActivity.onPlayerViewResized(ref, activity)
                }
            }
            else -> {
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    PlayerActivity.onPlayerViewResized(ref, activity)
                }
            }
        }
    }
}
