/*
 * Collects session state only while the activity is STARTED, updating its title on each value and
 * restarting collection after each stop.
 */
package app.account

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.library.SessionManager
import com.garvenix.orgs.ui.account.AccountActivity

suspend fun startLifecycle(activity: AccountActivity) {
    activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
        SessionManager.state.collect(ResultDispatcher(0, activity))
    }
}
