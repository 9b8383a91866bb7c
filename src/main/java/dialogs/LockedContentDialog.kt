/*
 * Tells the user that the content is locked for the account (HTTP 423), with one button to close.
 */
package dialogs

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.garvenix.orgs.R

object LockedContentDialog {
    @JvmStatic
    fun show(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) return
        AlertDialog.Builder(activity)
            .setMessage(R.string.confirm_block_account)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
