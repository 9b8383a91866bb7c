/*
 * One shared discovery fetch of DiscoveryResolver: the completion id and resolver generation it
 * was started under, and the lazily started request that concurrent callers of one url await.
 */
package com.garvenix.orgs.data.remote

import kotlinx.coroutines.Deferred

class DiscoveryTask(val completionId: Long, val generation: Long, val deferred: Deferred<Panel.Res>)
