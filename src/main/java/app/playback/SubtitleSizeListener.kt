/*
 * Turns subtitle seek bar moves into a live text size, which is applied at once and saved; the
 * touch start and stop callbacks do nothing.
 */
package app.playback

import android.widget.SeekBar
import app.library.SessionStore
import app.prefs.RegexUtils
import com.garvenix.orgs.ui.player.PlayerActivity

class SubtitleSizeListener(
    private val activity: PlayerActivity
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress is offset by 10, so progress 0 gives size 10 and progress 20 gives 30.
        val size = (progress + 10).toFloat()
        activity.subtitleSize = size
        activity.applySubtitleStyle()
        RegexUtils.putString(SessionStore.sp, "player_sub_size", activity.subtitleSize.toString())
    }

    override fun onStartTrackingTouch(bar: SeekBar) {
    }

    override fun onStopTrackingTouch(bar: SeekBar) {
    }
}
