/*
 * One prefetched fetch that ApiClient.fetchShared keeps per url: when it started (elapsed realtime),
 * the base url it was made against, and its result to await.
 */
package com.garvenix.orgs.data.remote

import kotlinx.coroutines.Deferred

class PendingRequest(
    val startedAt: Long,
    val base: String,
    val deferred: Deferred<Panel.Res>
)
