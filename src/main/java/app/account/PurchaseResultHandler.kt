/*
 * Checks the purchase on the IO dispatcher, re-enables the verify button and shows one of two
 * toasts, depending on the result.
 */
package app.account

import app.artwork.ViewUtils
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.account.SubscriptionActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PurchaseResultHandler(
   activity: SubscriptionActivity
) {
   val res = withContext(Dispatchers.IO) {
      PlansFetcher()
   }
   // Re-enabled for both outcomes, so the user can verify again.
   activity.binding.verifyPaymentButton.isEnabled = true
   val message = activity.getString(
      if (res) {
         R.string.we_have_received_your_payment
      } else {
         R.string.we_have_received_your_payment_and
      }
   )
   ViewUtils.showToast(activity, message)
}
