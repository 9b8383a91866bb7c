/*
 * Loads the current subscription and the plan list, applies them to the activity only while the
 * session generation still equals accountId, and always clears the loading indicators afterwards.
 * When getSubscriptionMe returns a value, its own plans are reused; otherwise the plans are
 * fetched separately. A generation mismatch sets reloadPending, and the finally block then calls
 * loadSubscription again unless the activity is finishing or destroyed.
 */
package app.account

import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ads.VipAdState
import app.library.SessionStore
import app.ui2.AnchoredOverlays
import app.ui2.showDefaultSnackbar
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.Repo
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.account.SubscriptionActivity

suspend fun SubscriptionLoader(
   accountId: Long,
   activity: SubscriptionActivity
) {
   try {
      val subMe = RemoteRepository.getSubscriptionMe()
      val plansResult =
         if (subMe != null) {
            Repo.ListResult(
               ok = true,
               items = subMe.plans
            )
         } else {
            RemoteRepository.fetchSubscriptionPlans()
         }
      if (accountId == SessionStore.sessionGeneration) {
         // A null subMe replaces the stored subscription only when logged out, so a failed fetch
         // for a logged-in user keeps the earlier value.
         if (subMe != null || !SessionStore.isLoggedIn()) {
            activity.currentSubscription = subMe
         }
         if (!plansResult.ok) {
            showDefaultSnackbar(activity.binding.root,
               SubscriptionRefresher(activity, 2)
            )
         } else {
            SubscriptionActivity.showPlans(
               activity,
               subMe ?: activity.currentSubscription,
               plansResult.items
            )
            if (subMe != null) {
               val active = subMe.subscription.active
               val adsOff = subMe.subscription.ads_off
               synchronized(SessionStore) {
                  // Only apply if the session has not changed meanwhile.
                  if (SessionStore.sessionGeneration == accountId) {
                     // Ads are removed only when the subscription is both active and ads_off.
                     VipAdState.setVipEnabled(active && adsOff)
                  }
               }
            }
            // Plans were still shown, but a logged-in user whose subscription could not be read
            // also gets a snackbar.
            if (SessionStore.isLoggedIn() && subMe == null) {
               showDefaultSnackbar(activity.binding.root,
                  SubscriptionRefresher(activity, 3)
               )
            }
         }
      } else {
         // The session changed while loading; load again afterwards.
         activity.reloadPending = true
      }
   } finally {
      // Runs even when a request throws, so the loading overlay and refresh spinner are always
      // cleared.
      activity.isLoading = false
      AnchoredOverlays.setAnchorOverlay(4, activity.binding.loadingText, false)
      activity.findViewById<ViewGroup?>(android.R.id.content)
         ?.findViewById<SwipeRefreshLayout?>(R.id.refresher)
         ?.isRefreshing = false
      if (activity.reloadPending && activity.isFinishing.not() &&
         activity.isDestroyed.not()
      ) {
         // The flag is cleared before reloading, so each mismatch triggers only one new load.
         activity.reloadPending = false
         activity.loadSubscription()
      }
   }
}
