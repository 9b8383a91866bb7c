/*
 * Two click handlers share this class, picked only by constructor argument order; the dialog and
 * activity are fixed at construction and used when the click arrives.
 */
package app.settings

import android.content.Intent
import android.view.View
import app.auth.AuthDialogs
import app.extractor.ClientFactory
import app.library.SessionStore
import app.library.ui.ChoiceDialogClickListener
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.account.ProfileActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.bottomsheet.BottomSheetDialog
import androidx.appcompat.app.AppCompatActivity

class ProfileClickListener : View.OnClickListener {
    // 0: opens the profile or the login dialog; 1: asks whether to log out
    private val kind: Int
    private val dialog: BottomSheetDialog
    private val activity: AppCompatActivity

    /**
     * Dialog-first arguments select kind 0 and activity-first select kind 1, so argument order
     * alone decides behavior.
     */
    constructor(dialog: BottomSheetDialog, activity: AppCompatActivity) {
        kind = 0
        this.dialog = dialog
        this.activity = activity
    }

    constructor(activity: AppCompatActivity, dialog: BottomSheetDialog) {
        kind = 1
        this.activity = activity
        this.dialog = dialog
    }

    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                // The settings dialog closes before either screen opens.
                dialog.dismiss()
                // A missing or empty user_id counts as logged out and routes to the login dialog.
                val userId = SessionStore.sp.getString("user_id", "")
                if ((userId ?: "").length > 0) {
                    activity.startActivity(Intent(activity, ProfileActivity::class.java))
                } else {
                    AuthDialogs.showLoginDialog(activity as app.jobs.BaseActivity, ClientFactory(5))
                }
            }
            else -> {
                val builder = MaterialAlertDialogBuilder(activity)
                builder.setMessage(R.string.settings_reset_download_settings)
                // Cancel has no listener; the log-out option hands the activity and settings dialog
                // to ChoiceDialogClickListener, whose kind 10 signs out.
                builder.setNegativeButton(R.string.action_cancel, null)
                    .setPositiveButton(R.string.download_destination_reset, ChoiceDialogClickListener(activity, 10, dialog))
                    .show()
            }
        }
    }
}
