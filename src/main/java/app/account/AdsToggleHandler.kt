/*
 * Sends the ads switch change on the IO dispatcher and then shows a toast on the caller's context.
 * A null result counts as failure and puts the switch back.
 */
package app.account

import app.artwork.ViewUtils
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.account.SubscriptionActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AdsToggleHandler(
   activity: SubscriptionActivity,
   newValue: Boolean
) {
   val res = withContext(Dispatchers.IO) {
      AdsOffUpdater(
         newValue = newValue
      )
   }
   if (res == null) {
      // ignoreSwitchChange surrounds the revert so that restoring the old switch state can be told
      // apart from a user toggle.
      activity.ignoreSwitchChange = true
      activity.binding.adsSwitch.isChecked = !newValue
      activity.ignoreSwitchChange = false
      ViewUtils.showToast(activity, activity.getString(R.string.error))
   } else {
      val message = activity.getString(
         if (res) {
            R.string.your_vip_has_been_disabled
         } else {
            R.string.vip_disabled_message
         }
      )
      ViewUtils.showToast(activity, message)
   }
}
