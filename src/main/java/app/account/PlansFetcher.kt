/*
 * Returns the Boolean result of checkPurchase without any extra handling.
 */
package app.account

import com.garvenix.orgs.data.remote.RemoteRepository

suspend fun PlansFetcher(): Boolean {
   return RemoteRepository.checkPurchase()
}
