/*
 * Handles clicks on the subscription screen. Kind 0 closes it, kind 1 buys a token, and any other
 * kind redeems the typed code.
 */
package app.account

import android.view.View
import androidx.lifecycle.lifecycleScope
import app.artwork.ViewUtils
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.account.SubscriptionActivity
import kotlinx.coroutines.launch

class SubscriptionClickListener(private val activity: SubscriptionActivity, private val kind: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                activity.finish()
            }
            1 -> {
                val activity = activity
                // The buy button stays disabled while buyToken runs, which blocks repeat
                // purchases. It is re-enabled whatever the result, and only a successful purchase
                // dispatches the token apply.
                activity.binding.buyButton.isEnabled = false
                activity.lifecycleScope.launch {
                    val ok = activity.buyToken()
                activity.binding.buyButton.isEnabled = true
                if (ok) {
                    activity.dispatchTokenApply()
                } else {
                    ViewUtils.showToast(activity, activity.getString(R.string.sub_toast_purchase_failed))
                }
            }
            }
            else -> {
                val activity = activity
                val code = activity.binding.codeInput.text.toString().trim()
                // The input is trimmed first, so a code of only spaces counts as blank and shows a
                // toast without any network call.
                if (code.isBlank()) {
                    ViewUtils.showToast(activity, activity.getString(R.string.sub_toast_code_required))
                } else {
                    // The submit button is disabled here and re-enabled by redeemCodeCoroutine
                    // once the request returns.
                    activity.binding.submitButton.isEnabled = false
                    activity.lifecycleScope.launch {
                        redeemCodeCoroutine(activity, code)
                    }
                }
            }
        }
    }
}
