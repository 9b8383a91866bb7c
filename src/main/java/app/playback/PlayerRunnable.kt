/*
 * Runs one of two actions on the player activity, chosen by kind: kind 0 resumes by playing an
 * episode, and any other value shows the ads marker and tries to show an ad.
 */
package app.playback

import com.garvenix.orgs.R
import com.garvenix.orgs.ui.player.PlayerActivity

class PlayerRunnable(
    private val activity: PlayerActivity,
    private val index: Int,
    private val total: Int,
    private val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                activity.isPaused = false
                // isPaused is cleared before this check, so even a finishing or destroyed activity
                // is left unpaused.
                if (activity.isFinishing || activity.isDestroyed) return
                activity.playEpisode(index, total)
            }

            else -> {
                // The marker gets index + 1 and total, so index 3 of 10 passes 4 and 10.
                activity.binding.timeElapsedText.text = activity.getString(
                    R.string.ads_scheduled_marker,
                    index + 1,
                    total,
                )
                activity.adRequestState?.tryShow(activity.adTag)
            }
        }
    }
}
