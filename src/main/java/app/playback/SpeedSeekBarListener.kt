/*
 * Maps the speed seek bar's progress to a playback speed and updates the dialog label on every
 * change. Only for user drags does it apply, display and persist the clamped speed.
 */
package app.playback

import android.widget.SeekBar
import android.widget.TextView
import app.library.SessionStore
import app.prefs.RegexUtils
import com.google.android.gms.internal.ads.Th
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.player.PlayerActivity

class SpeedSeekBarListener(private val binding: Th, private val activity: PlayerActivity) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress is offset by 25 and divided by 100: progress 0 gives 0.25x, and progress 75
        // gives 1.0x.
        val speed = (progress + 25) / 100f
        (binding.p as TextView).text = activity.getString(R.string.speed_x, PlayerActivity.formatFloatTrimmed(speed))

        if (fromUser) {
            // The speed is clamped to 0.25 to 2.0, so any progress from 175 upward applies 2x.
            activity.playbackSpeed = speed.coerceIn(0.25f, 2f)
            activity.player?.setPlaybackSpeed(activity.playbackSpeed)
            activity.b.speedValue.text = activity.getString(R.string.speed_x, PlayerActivity.formatFloatTrimmed(activity.playbackSpeed))
            // Stored as the Float's string form under player_speed_x.
            RegexUtils.putString(SessionStore.sp, "player_speed_x", activity.playbackSpeed.toString())
        }
    }

    override fun onStartTrackingTouch(bar: SeekBar) {}
    override fun onStopTrackingTouch(bar: SeekBar) {}
}
