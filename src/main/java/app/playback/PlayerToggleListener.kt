/*
 * Handles one player settings switch, chosen by type. It copies the checked state onto
 * PlayerActivity and, for most switches, persists it in SessionStore.sp as "1" or "0".
 */
package app.playback

import android.os.Build
import android.widget.CompoundButton
import app.library.SessionStore
import app.prefs.RegexUtils
import com.garvenix.orgs.ui.player.PlayerActivity

class PlayerToggleListener(private val activity: PlayerActivity, private val type: Int) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        when (type) {
            // Boost: enabling calls enableBoost. Disabling releases any existing effect, ignoring
            // release errors, and then clears the reference so a released effect is not reused.
            0 -> {
                activity.boostEnabled = isChecked
                RegexUtils.putString(SessionStore.sp, "player_boost", if (isChecked) "1" else "0")
                if (isChecked) {
                    activity.enableBoost()
                } else {
                    runCatching { activity.boostEffect?.release() }
                    activity.boostEffect = null
                }
            }
            // The autoplay-servers switch is handed entirely to the activity and is not stored
            // here.
            1 -> activity.setAutoplayServers(isChecked)
            2 -> {
                activity.hapticEnabled = isChecked
                RegexUtils.putString(SessionStore.sp, "player_haptic", if (isChecked) "1" else "0")
            }
            3 -> {
                activity.autoSkipEnabled = isChecked
                RegexUtils.putString(SessionStore.sp, "player_autoskip", if (isChecked) "1" else "0")
            }
            else -> {
                activity.backgroundAudio = isChecked
                RegexUtils.putString(SessionStore.sp, "player_bg_audio", if (isChecked) "1" else "0")
                // When the switch is turned off, the player call is skipped while the activity is
                // in picture-in-picture mode, which is only checked on API 24 and later.
                if (isChecked) {
                    activity.player?.playWhenReady = true
                } else if (Build.VERSION.SDK_INT < 24 || !activity.isInPictureInPictureMode) {
                    activity.player?.playWhenReady = false
                }
            }
        }
    }
}
