/*
 * The speed-settings host that SourceAdapter's settings mode (its context inflates the rows) and
 * app.jobs.ClickDispatcher kind 1 name: a pick sets the player's speed through b and closes the
 * settings popup R. Written from those callers; nothing else builds one (Media3's
 * own PlayerControlView keeps its speed list to itself).
 */
package app.ui

import android.content.Context
import android.widget.PopupWindow
import androidx.media3.ui.PlayerControlView

class ControlView(context: Context) : PlayerControlView(context) {
    @JvmField
    val R = PopupWindow(context)

    companion object {
        @JvmStatic
        fun b(view: ControlView, speed: Float) {
            view.player?.setPlaybackSpeed(speed)
        }
    }
}
