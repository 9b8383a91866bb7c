/*
 * Thin suspend wrapper over the remote repository's subscription request.
 */
package app.ui2

import com.garvenix.orgs.data.remote.RemoteRepository

internal suspend fun subscriptionFetchCoroutine() = RemoteRepository.getSubscriptionMe()
