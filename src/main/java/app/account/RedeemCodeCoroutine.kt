/*
 * Redeems a subscription code on the IO dispatcher, then re-enables the submit button and toasts
 * the outcome.
 */
package app.account

import android.view.View
import app.artwork.ViewUtils
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.account.SubscriptionActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun redeemCodeCoroutine(activity: SubscriptionActivity, code: String) {
    val ok = withContext(Dispatchers.IO) { remoteFetchCoroutine(code) }
    // The button is re-enabled on both outcomes. Only success hides the coupon row, clears the
    // input and refreshes the status.
    activity.binding.submitButton.isEnabled = true
    ViewUtils.showToast(activity, activity.getString(
        if (ok) R.string.sub_toast_code_accepted
        else R.string.sub_toast_code_invalid))
    if (ok) {
        activity.binding.couponRow.visibility = View.GONE
        activity.binding.codeInput.setText("")
        activity.refreshStatus()
    }
}
