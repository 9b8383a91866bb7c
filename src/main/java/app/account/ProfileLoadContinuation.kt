/*
 * Fetches the subscription on IO and discards the result. Unless the activity is finishing, it
 * then repopulates the fields and stops the pull-to-refresh spinner.
 */
package app.account

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garvenix.orgs.R.id
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.account.ProfileActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadProfile(scope: CoroutineScope, activity: ProfileActivity) {
    // A failed request is ignored; the fields are repopulated either way.
    scope.runCatching {
        withContext(Dispatchers.IO) { RemoteRepository.getSubscriptionMe() }
    }
    // No UI work is done on a finishing activity.
    if (activity.isFinishing) return
    activity.populateFields()
    activity.findViewById<android.view.ViewGroup>(android.R.id.content)
        ?.findViewById<SwipeRefreshLayout>(id.swipe_refresh)
        ?.isRefreshing = false
}

/**
 * loadProfile as the block SwitchTask kind 4 launches in the activity's lifecycle scope; the
 * second argument is the completion the launcher passes as null, which the block does not use.
 */
class ProfileLoadContinuation(
    private val activity: ProfileActivity,
    @Suppress("UNUSED_PARAMETER") completion: kotlin.coroutines.Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = loadProfile(scope, activity)
}
