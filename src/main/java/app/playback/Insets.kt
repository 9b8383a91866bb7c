/*
 * Runs when the player's overflow menu closes (kind 0): the screen forgets the menu it held in
 * interstitialAd and the controls' hide timer starts again, as the menu had paused it.
 */
package app.playback

import androidx.appcompat.widget.PopupMenu
import com.garvenix.orgs.ui.player.PlayerActivity

class Insets(private val activity: PlayerActivity, private val kind: Int) : PopupMenu.OnDismissListener {
    override fun onDismiss(menu: PopupMenu?) {
        if (kind != 0) return
        activity.interstitialAd = null
        activity.scheduleHideControls()
    }
}
