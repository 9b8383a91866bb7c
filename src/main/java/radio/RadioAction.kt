/*
 * Runnable that runs one of three radio-screen tasks picked by method; any value other than 0 or 1
 * stops the shared player and shows the no-session message.
 */
package radio

import com.garvenix.orgs.R
import com.garvenix.orgs.ui.radio.RadioActivity
import com.garvenix.orgs.ui.radio.ratingText

class RadioAction(
    val activity: RadioActivity,
    val method: Int
) : Runnable {
    override fun run() = when (method) {
        0 -> activity.loadBannerAds()
        1 -> activity.updateReactionUi()
        else -> {
            val player = RadioSession.player
            if (player != null) {
                player.playWhenReady = false
            }
            activity.binding.ratingText.setText(R.string.no_recording_session)
        }
    }
}
