/*
 * Runnable that places a shown TextView in the seek container. It centres the view on a quarter or
 * three quarters of the width, by which half anchorX falls in, and sets it 28 dp above anchorY,
 * kept 8 dp inside every edge. The coerceAtLeast bounds keep the clamp valid when the view is
 * wider than the container.
 */
package app.playback

import android.widget.TextView
import app.artwork.ViewUtils
import com.garvenix.orgs.ui.player.PlayerActivity

class SeekPreviewPositioner(
    @JvmField val view: TextView,
    @JvmField val activity: PlayerActivity,
    @JvmField val anchorX: Float,
    @JvmField val anchorY: Float,
) : Runnable {
    override fun run() {
        if (view.isShown) {
            val inset = ViewUtils.dpToPx(activity, 8f).toFloat()

            val anchorFrac = if (anchorX < activity.binding.seekContainer.width / 2f) 0.25f else 0.75f
            view.x = (anchorFrac * activity.binding.seekContainer.width - view.width / 2f).coerceIn(inset, (activity.binding.seekContainer.width - view.width - inset).coerceAtLeast(inset))
            view.y = (anchorY - view.height - ViewUtils.dpToPx(activity, 28f)).coerceIn(inset, (activity.binding.seekContainer.height - view.height - inset).coerceAtLeast(inset))
        }
    }
}
