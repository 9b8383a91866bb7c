/*
 * Runs one fetch through the response cache's fetcher, then, under store.lock, changes the cached body
 * and its "_at" timestamp only if the generation and entry stamp still match the values captured
 * at construction.
 */
package com.garvenix.orgs.data.remote

import app.library.GuardController
import app.library.UpdateGate
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

/** Background fetch → cache writer. Params are snapshotted at call. */
class CacheRefresh(
    private val store: ResponseCache,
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

/**
 * ApiClient's cache of GET answers: one fetch per url in flight at a time (entries), each run as a
 * CacheRefresh that stores a good body under the url's key in the route's settings. fetch waits up
 * to timeoutMs for it and, when it gives no good answer, serves the stored body as stale if allowed.
 */
class ResponseCache {

    class Entry(val stamp: Long, val deferred: Deferred<Reply>)

    fun interface Fetcher {
        suspend fun fetch(url: String, authenticated: Boolean): Reply
    }

    val lock = Any()
    @Volatile
    var generation: Long = 0L
        private set
    val entries = HashMap<String, Entry>()
    private var stamps = 0L
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val fetcher = Fetcher { url, authenticated ->
        val res = ApiClient.sendRequest(url, null, true, useAuthClient = authenticated)
        Reply(res.code, res.body)
    }

    fun now(): Long = System.currentTimeMillis()

    /** No answer is stored while the guard blocks the app or an update is required. */
    fun writesBlocked(): Boolean = GuardController.isBanned || UpdateGate.active

    fun writeCache(key: String, value: String) {
        ServerConfigManager.settings?.edit()?.putString(key, value)?.apply()
    }

    private fun readCache(key: String): String? = ServerConfigManager.settings?.getString(key, null)

    fun clear() = synchronized(lock) {
        generation += 1
        entries.clear()
    }

    suspend fun fetch(url: String, timeoutMs: Long, allowStale: Boolean): Reply {
        val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8))
        val cacheKey = "response_cache_v1_" + digest.joinToString("") { "%02x".format(it) }
        val entry = synchronized(lock) {
            entries[url]?.takeIf { !it.deferred.isCancelled } ?: run {
                stamps += 1
                val refresh = CacheRefresh(this, url, false, generation, stamps, cacheKey)
                Entry(stamps, scope.async(start = CoroutineStart.LAZY) { refresh.run() }).also { created ->
                    entries[url] = created
                    created.deferred.invokeOnCompletion {
                        synchronized(lock) { if (entries[url] === created) entries.remove(url) }
                    }
                }
            }
        }
        entry.deferred.start()
        // A timed-out wait leaves the fetch running, so its answer still reaches the store.
        val reply = withTimeoutOrNull(timeoutMs) { entry.deferred.await() }
        if (reply != null && reply.code == 200 && reply.body.isNotBlank()) return reply
        val stored = readCache(cacheKey).orEmpty()
        if (allowStale && stored.isNotBlank() && reply?.code !in listOf(401, 403, 423)) {
            return Reply(200, stored, fromCache = true, stale = true)
        }
        return reply ?: Reply(-1, "")
    }
}
