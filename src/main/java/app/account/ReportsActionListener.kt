/*
 * Handles clicks for ReportsActivity by action code: 0 runs ReportsAction 3, 2 runs ReportsAction
 * 2, 1 finishes the activity, and any other code opens AccountActivity.
 */
package app.account

import android.content.Intent
import android.view.View
import app.ui2.runAction
import com.garvenix.orgs.ui.account.AccountActivity
import com.garvenix.orgs.ui.account.ReportsActivity

class ReportsActionListener(
    private val activity: ReportsActivity,
    private val action: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> runAction(ReportsRefresher(activity, 3))
            1 -> activity.finish()
            2 -> runAction(ReportsRefresher(activity, 2))
            else -> activity.startActivity(Intent(activity, AccountActivity::class.java))
        }
    }
}
