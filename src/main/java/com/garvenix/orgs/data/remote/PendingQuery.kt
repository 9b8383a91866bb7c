/*
 * One provider query of DnsOverHttpsResolver.resolveOnHttps: the blocking call that yields its
 * answer, paired with the hook that cancels the call when it loses the race or is never run.
 */
package com.garvenix.orgs.data.remote

class PendingQuery(
    private val query: () -> HostLookupResult?,
    private val onCancel: () -> Unit
) {
    fun resolve(): HostLookupResult? = query()

    fun cancel() = onCancel()
}
