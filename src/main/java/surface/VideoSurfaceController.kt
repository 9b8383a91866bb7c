/*
 * Watches the live player's frame on a screen. When the frame's size changes (fullscreen, a
 * collapsed bar, a rotation), the play state of the player shown in it is handed to
 * onPlayStateChanged, so the controls are laid out again for the new surface size.
 */
package surface

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.media3.ui.PlayerView

class VideoSurfaceController(
    val activity: Activity,
    val frame: ViewGroup,
    val onPlayStateChanged: (Any?) -> Unit,
) : View.OnLayoutChangeListener {

    init {
        frame.addOnLayoutChangeListener(this)
    }

    /** The first PlayerView inside the frame, or null while none is attached. */
    fun findPlayerView(group: ViewGroup = frame): PlayerView? {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is PlayerView) return child
            if (child is ViewGroup) findPlayerView(child)?.let { return it }
        }
        return null
    }

    override fun onLayoutChange(
        v: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
    ) {
        // Only a change of size counts; a frame that only moves keeps its controls as they are.
        if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) return
        if (activity.isFinishing || activity.isDestroyed) return
        val player = findPlayerView()?.player ?: return
        onPlayStateChanged(player.isPlaying)
    }

    fun release() {
        frame.removeOnLayoutChangeListener(this)
    }
}
