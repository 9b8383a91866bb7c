/*
 * The pull-to-refresh action of the library grid screens: kind 19 reloads My List (local items
 * first, then the remote list), kind 20 reloads My Ratings from the server for the current session.
 */
package callbacks

import app.library.SessionStore
import app.library.ui.MyRatingsRefreshCoroutine
import com.garvenix.orgs.ui.library.MyListActivity
import com.garvenix.orgs.ui.library.MyRatingsActivity
import kotlinx.coroutines.launch

class ScreenMode(private val kind: Int, private val owner: Any) : () -> Unit {
    override fun invoke() {
        when (kind) {
            19 -> (owner as MyListActivity).loadLibrary()
            else -> {
                val activity = owner as MyRatingsActivity
                activity.isLoading = true
                activity.scope.launch { MyRatingsRefreshCoroutine(SessionStore.sessionGeneration, activity).run() }
            }
        }
    }
}
