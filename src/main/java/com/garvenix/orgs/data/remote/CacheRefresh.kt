/*
 * Runs one fetch through the resolver's fetcher, then, under store.lock, changes the cached body
 * and its "_at" timestamp only if the generation and entry stamp still match the values captured
 * at construction.
 */
package com.garvenix.orgs.data.remote

/** Background fetch → cache writer. Params are snapshotted at call. */
class CacheRefresh(
    private val store: DiscoveryResolver,
    private val urlKey: String,
    private val authenticated: Boolean,
    private val gen: Long,
    private val entryStamp: Long,
    private val cacheKey: String,
) {
    suspend fun run(): Reply {
        val r = store.fetcher.fetch(urlKey, authenticated)
        synchronized(store.lock) {
            // Auth failures clear the cached copy, if the entry is still the one this refresh started for.
            if (r.code in listOf(401, 403, 423) && store.generation == gen) {
                val l = store.entries[urlKey]
                if (l != null && l.stamp == entryStamp) { store.writeCache(cacheKey, ""); store.writeCache("${cacheKey}_at", "0") }
            }
            // For cacheKey "feed", a 200 with a non-blank body writes "feed" and "feed_at" with
            // the current time, unless writes are blocked.
            if (r.code == 200 && r.body.isNotBlank() && !store.writesBlocked() && store.generation == gen) {
                val l = store.entries[urlKey]
                if (l != null && l.stamp == entryStamp) { store.writeCache(cacheKey, r.body); store.writeCache("${cacheKey}_at", store.now().toString()) }
            }
        }
        // The reply is returned whether or not the cache changed.
        return r
    }
}
