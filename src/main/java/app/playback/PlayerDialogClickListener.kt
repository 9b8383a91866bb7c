/*
 * Click handler for a player dialog button. When remaining is 0, it stops playback and launches
 * the reward interstitial task. Otherwise it shows the ad controls with a disabled claim button
 * that reads as loading, then launches the rewarded ad task. Setting isPaused first means repeated
 * clicks launch nothing more, and the dialog is dismissed either way.
 */
package app.playback

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.player.PlayerActivity
import kotlinx.coroutines.launch
import app.artwork.ViewUtils

internal class PlayerDialogClickListener(
    private val activity: PlayerActivity,
    private val dialog: AlertDialog,
    private val remaining: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (remaining) {
            0 -> {
                if (!activity.isPaused) {
                    activity.isPaused = true
                    activity.stopPlayback()
                    activity.lifecycleScope.launch(block = rewardInterstitialTask(activity))
                }
            }
            else -> {
                if (!activity.isPaused) {
                    activity.isPaused = true
                    ViewUtils.setVisible(activity.binding.adControls, true)
                    ViewUtils.setVisible(activity.binding.claimReward, true)
                    activity.binding.claimReward.isEnabled = false
                    activity.binding.claimReward.text = activity.getString(R.string.loading_ad)
                    activity.lifecycleScope.launch(block = rewardedAdTask(activity))
                }
            }
        }
        dialog.dismiss()
    }
}
