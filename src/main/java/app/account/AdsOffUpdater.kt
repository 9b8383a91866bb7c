/*
 * Passes the requested ads-off value to renewSubscription and returns its nullable result.
 */
package app.account

import com.garvenix.orgs.data.remote.RemoteRepository

suspend fun AdsOffUpdater(
   newValue: Boolean
): Boolean? {
   return RemoteRepository.renewSubscription(
      newValue
   )
}
