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
import g5.b_2
import Z4.h_2
import j.j_2

class ProfileClickListener : View.OnClickListener {
    // 0: opens the profile or the login dialog; 1: asks to reset download settings
    private val kind: Int
    private val dialog: h_2
    private val activity: j_2

    /**
     * Dialog-first arguments select kind 0 and activity-first select kind 1, so argument order
     * alone decides behavior.
     */
    constructor(dialog: h_2, activity: j_2) {
        kind = 0
        this.dialog = dialog
        this.activity = activity
    }

    constructor(activity: j_2, dialog: h_2) {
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
                    AuthDialogs.showLoginDialog(activity, ClientFactory(5))
                }
            }
            else -> {
                val builder = b_2(activity)
                builder.b(R.string.settings_reset_download_settings)
                // Cancel has no listener; the reset option hands the activity and settings dialog
                // to ChoiceDialogClickListener.
                builder.c(R.string.action_cancel, null)
                    .d(R.string.download_destination_reset, ChoiceDialogClickListener(activity, 10, dialog))
                    .a()
            }
        }
    }
}
