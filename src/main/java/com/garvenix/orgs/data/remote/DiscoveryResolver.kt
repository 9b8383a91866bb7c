/*
 * Resolves a URL to a Selection by serving a stored preference value while it is younger than the
 * TTL. Otherwise one lazily started fetch per URL is shared among concurrent callers. The fields
 * inFlight, generation and completionId change only under lock, and clear bumps the generation and
 * drops pending entries.
 */
package com.garvenix.orgs.data.remote

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import java.security.MessageDigest

class DiscoveryResolver(
    private val scope: CoroutineScope,
    private val preferencesGet: (String) -> String?,
    private val dispatcher: CoroutineDispatcher,
    private val nowMillis: () -> Long,
    private val offline: () -> Boolean,
    private val fetchPanel: DiscoveryFetcher,
) {
    val lock = Any()
    val inFlight = HashMap<String, DiscoveryTask>()
    private var generation: Long = 0
    private var completionId: Long = 0

    fun clear() = synchronized(lock) {
        generation += 1
        inFlight.clear()
    }

    suspend fun invoke(url: String, ttlMs: Long, forceRefresh: Boolean): Panel.Res {
        val keyDigest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8))
        // The key is the hex SHA-256 of the UTF-8 URL, so every URL maps to a fixed-length key,
        // and its timestamp is kept under the same key with an _at suffix.
        val storaKey = "discovery_v1_" + keyDigest.joinToString("") { "%02x".format(it) }
        val atKey = "${storaKey}_at"
        val stored = preferencesGet(storaKey) ?: ""
        val n = nowMillis()
        // A missing or unparsable timestamp counts as 0. Example: stored at 1,000, now 5,000 and a
        // TTL of 10,000 give an age of 4,000 and a cache hit, while a negative age never hits.
        val age = n - (preferencesGet(atKey)?.toLongOrNull() ?: 0L)
        // A fresh stored value is served without touching the network.
        if (!offline() && !forceRefresh && !stored.isBlank() && age >= 0L && age < ttlMs) {
            return Panel.Res(200, stored, fromCache = true)
        }
        val entry = synchronized(lock) {
            val existing = inFlight[url]
            // A forced refresh or a cancelled entry always creates a new fetch, which replaces the
            // map entry.
            if (!forceRefresh && existing != null && !existing.deferred.isCancelled) {
                existing
            } else {
                completionId += 1
                val er = completionId
                val originativeScope = generation
                val v = scope.async(start = CoroutineStart.LAZY) {
                    withContext(dispatcher) {
                        fetchPanel.fetch(url, forceRefresh, originativeScope, er, storaKey)
                    }
                }
                DiscoveryTask(er, originativeScope, v).also { created ->
                    inFlight[url] = created
                    v.invokeOnCompletion {
                        synchronized(lock) {
                            // The identity check stops an older fetch's completion from removing a
                            // newer entry.
                            if (inFlight[url] === created) inFlight.remove(url)
                        }
                    }
                }
            }
        }
        // Started before the stale return below, so the background refresh actually runs.
        entry.deferred.start()
        // A stale stored value is served while the refresh runs in the background.
        if (!offline() && !forceRefresh && !stored.isBlank()) {
            return Panel.Res(200, stored, fromCache = true, stale = true)
        }
        val result = entry.deferred.await()
        if (listOf(401, 403, 423).contains(result.code)) return result
        if (offline()) return result
        // Reads as (200 with a non-blank body) or nothing stored. Either case returns the fetch;
        // otherwise the stored value is served, carrying the fetch's code only when forced.
        if (result.code == 200 && !result.body.isBlank() || stored.isBlank()) return result
        return Panel.Res(if (forceRefresh) result.code else 200, stored, fromCache = true, stale = true)
    }
}
