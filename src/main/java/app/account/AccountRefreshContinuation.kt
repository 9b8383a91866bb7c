/*
 * Refreshes the account screen in two remote steps: first the subscription fetch on the IO
 * dispatcher, then the earning-eligibility check. After each step the session generation must
 * still equal [version]. A null subscription shows a snackbar whose action refreshes the screen
 * again.
 */
package app.account

import android.widget.LinearLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.artwork.ViewUtils
import app.library.SessionStore
import app.ui2.showDefaultSnackbar
import com.garvenix.orgs.R.id
import com.garvenix.orgs.R.string
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.account.AccountActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun refreshAccount(version: Long, activity: AccountActivity) {
    val me = withContext(Dispatchers.IO) { RemoteRepository.getSubscriptionMe() }
    // Results from an older session are ignored.
    if (version != SessionStore.sessionGeneration) return
    if (me != null) {
        activity.updateSubscriptionUi(me)
    } else {
        val root = activity.binding.root as LinearLayout
        showDefaultSnackbar(root) { activity.refreshUi() }
    }
    val eligibility = RemoteRepository.checkEarningEligibility()
    // Checked again because the eligibility call suspends, and the session may change in the
    // meantime.
    if (version != SessionStore.sessionGeneration) return
    // If the check fails, the link views keep whatever state they had before.
    if (eligibility.ok) {
        ViewUtils.setVisible(
            activity.binding.linkRow,
            SessionStore.isLoggedIn() && !eligibility.emailVerified,
        )
        // The hint also needs a non-blank stored email. For example, an unverified user with an
        // empty email sees the link row but not the hint.
        ViewUtils.setVisible(
            activity.binding.hintView,
            SessionStore.isLoggedIn() &&
                !eligibility.emailVerified &&
                !SessionStore.getUserEmail().isBlank(),
        )
        // Once Google is linked, the button stays disabled and both texts switch to their done
        // variants.
        activity.binding.linkButton.isEnabled = !eligibility.googleLinked
        activity.binding.titleView.setText(
            if (eligibility.googleLinked) {
                string.ph_link_done_title
            } else {
                string.ph_link_title
            },
        )
        activity.binding.subtitleView.setText(
            if (eligibility.googleLinked) {
                string.ph_link_done_subtitle
            } else {
                string.ph_link_subtitle
            },
        )
    }
    activity.findViewById<android.view.ViewGroup>(android.R.id.content)
        ?.findViewById<SwipeRefreshLayout>(id.swipe_refresh)
        ?.isRefreshing = false
}
