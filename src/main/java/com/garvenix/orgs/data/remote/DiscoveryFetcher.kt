/*
 * The request behind a DiscoveryResolver entry.
 */
package com.garvenix.orgs.data.remote

/** Fetches a discovery url for DiscoveryResolver, under the generation and completion id given. */
fun interface DiscoveryFetcher {
    suspend fun fetch(url: String, forceRefresh: Boolean, generation: Long, completionId: Long, storageKey: String): Panel.Res
}
