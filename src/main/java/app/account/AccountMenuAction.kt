/*
 * Wraps an action id as a no-argument callback that refreshes the account, opens a screen or runs
 * the pending action.
 */
package app.account

import android.content.Intent
import app.library.SessionStore
import com.garvenix.orgs.ui.account.AccountActivity
import com.garvenix.orgs.ui.account.SubscriptionActivity
import com.garvenix.orgs.ui.library.MyRatingsActivity

class AccountMenuAction(
    private val target: AccountActivity,
    private val actionId: Int
) : () -> Unit {

    override fun invoke() {
        when (actionId) {
            // Every other id that AccountClickListener passes ends here.
            0, 1, 2, 3, 4, 5, 6, 8, 9 -> target.refreshAccount()
            7 -> {
                // Rechecks the stored user id when the callback runs; without one nothing happens.
                if (!SessionStore.sp.getString("user_id", "").isNullOrEmpty()) {
                    target.startActivity(Intent(target, SubscriptionActivity::class.java))
                }
            }
            10 -> target.startActivity(Intent(target, MyRatingsActivity::class.java))
            else -> target.handlePendingAction()
        }
    }
}
