/*
 * The buttons of the player's no-ads offer (PlayerClickListener2 code 24). Both close the offer.
 * Kind 0 spends the points the offer names on the no-ads time (NoAdsFlagCoroutine); kind 1 opens the points screen.
 */
package app.playback

import android.app.Dialog
import android.content.Intent
import android.view.View
import com.garvenix.orgs.data.remote.Repo
import com.garvenix.orgs.ui.player.PlayerActivity
import com.garvenix.orgs.ui.points.PointsActivity
import kotlinx.coroutines.launch

class PurchaseClickListener(
    private val activity: PlayerActivity,
    private val dialog: Dialog,
    private val kind: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
        if (kind != 0) {
            activity.startActivity(Intent(activity, PointsActivity::class.java))
            return
        }
        activity.coroutineScope.launch {
            val result = noAdsFlagCoroutine()(this) as Repo.SpendResult
            if (!result.ok) activity.toastShort(result.error)
        }
    }
}
