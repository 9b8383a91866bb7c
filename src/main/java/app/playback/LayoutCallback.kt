/*
 * Runs when the player's no-ads offer closes (kind 0): the screen forgets the dialog, the player
 * stops counting as held for it, and the ad controls show again as they were.
 */
package app.playback

import android.content.DialogInterface
import com.garvenix.orgs.ui.player.PlayerActivity

class LayoutCallback(private val activity: PlayerActivity, private val kind: Int) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        if (kind != 0) return
        if (activity.dialog === dialog) activity.dialog = null
        activity.isBuffering2 = false
        activity.updateAdState()
    }
}
