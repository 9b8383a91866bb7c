/*
 * Resolves host names through the system resolver first, using a shared two-thread pool and a
 * short timeout, and caches successes under the lowercased host. When that lookup fails for an
 * allowed, well-formed name, it checks the cache again and then tries the supplied resolver.
 * Concurrent callers for the same host share a single resolver call. While a host is inside its
 * retry window, the last-known provider is used instead. All shared state lives in concurrent maps
 * keyed by the lowercased host.
 */
package com.garvenix.orgs.data.remote

import okhttp3.Dns
import app.download.DownloadThreadFactory
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.regex.Pattern

/**
 * isLookupAllowed gates caching, the timeout-bounded lookup and every fallback; a host it rejects
 * gets only a plain, uncached system lookup.
 */
class CachingDnsResolver(
    private val isLookupAllowed: (String) -> Boolean,
    private val resolver: (String) -> HostLookupResult?,
    private val lastKnownProvider: (String) -> HostLookupResult? = {null}
) : Dns {

    // ======================= CONFIGURATION =======================
    private val clock: () -> Long = { System.currentTimeMillis() }
    
    // Timeout settings
    private val lookupTimeoutMs: Long = 1500L

    // ======================= STATE =======================
    private data class CachedAddresses(val until: Long, val addresses: List<InetAddress>)

    private val addressCache = ConcurrentHashMap<String, CachedAddresses>()
    // One resolver task per host; later callers wait on the first caller's task instead of
    // starting their own.
    private val inFlightLookups = ConcurrentHashMap<String, FutureTask<HostLookupResult?>>()
    // Time before which the resolver is not called again for a host after a failure.
    private val retryAfter = ConcurrentHashMap<String, Long>()
    // Set only for failures whose cause chain holds a DnsFailureException; while active, even the
    // last-known fallback is skipped.
    private val blockedUntil = ConcurrentHashMap<String, Long>()
    // System lookups in progress, so parallel callers for one host share a single getAllByName
    // call.
    private val pendingLookups = ConcurrentHashMap<String, FutureTask<List<InetAddress>>>()

    companion object {
        private const val MAX_LOOKUP_TIMEOUT_MS = 1500L
        private const val MAX_CACHE_TTL_SECONDS = 120L
        private const val SYSTEM_CACHE_TTL_SECONDS = 30L
        private const val FAILURE_RETRY_DELAY_MS = 3000L
        private const val MAX_CACHE_SIZE = 8

        /**
         * Shared by all instances: two threads plus eight queued tasks, so an eleventh concurrent
         * distinct-host lookup is rejected and reported as a busy UnknownHostException.
         */
        private val executor = ThreadPoolExecutor(
            2, 2, // Core and Max pool size
            30L, TimeUnit.SECONDS, // Keep alive
            ArrayBlockingQueue(8), // Queue capacity
            DownloadThreadFactory(4),
            ThreadPoolExecutor.AbortPolicy()
        )
        init { executor.allowCoreThreadTimeOut(true) }
    }

    // System lookup bounded by a timeout, shared between concurrent callers of the same host
    private fun lookupWithTimeout(hostname: String, normalizedHost: String): List<InetAddress> {
        // Dedup parallel requests for same host; the task drops itself from the map once done
        val task = object : FutureTask<List<InetAddress>>(Callable { InetAddress.getAllByName(hostname).toList() }) {
            // Runs on completion, failure or cancellation; the two-argument remove drops the entry
            // only if it still maps to this task.
            override fun done() {
                pendingLookups.remove(normalizedHost, this)
            }
        }

        // If another caller already registered a task, the new one is discarded unstarted and this
        // caller waits on the existing one.
        val taskToRun = pendingLookups.putIfAbsent(normalizedHost, task) ?: task
        if (taskToRun === task) {
            try {
                executor.execute(task)
            } catch (e: RejectedExecutionException) {
                // Cleanup if we failed to queue
                pendingLookups.remove(normalizedHost, task)
                throw UnknownHostException("System DNS lookup is busy")
            }
        }
        
        val addresses = try {
            // Waits at most 1500 ms; on timeout the task keeps running, and later callers can
            // still join it until done() removes it.
            taskToRun.get(lookupTimeoutMs.coerceIn(1L, MAX_LOOKUP_TIMEOUT_MS), TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            throw UnknownHostException("System DNS lookup timed out")
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            throw UnknownHostException("System DNS lookup interrupted")
        } catch (e: ExecutionException) {
            // Rethrows the lookup's own exception, so an UnknownHostException reaches the fallback
            // in lookup while other errors propagate out of lookup.
            throw e.cause ?: e
        }
        return addresses
    }

    // ======================= HELPER METHODS =======================
    private fun cacheResult(host: String, result: HostLookupResult) {
        // TTLs are clamped to 0..120 s: a 300 s result is kept for 120 000 ms, while a zero TTL or
        // an empty address list is not cached.
        val ttlSec = result.ttlSeconds.coerceIn(0, MAX_CACHE_TTL_SECONDS)
        if (ttlSec > 0 && result.addresses.isNotEmpty()) {
            addressCache[host] = CachedAddresses(clock() + ttlSec * 1000L, result.addresses.toList())
        }
    }

    private fun lookupLastKnown(host: String): List<InetAddress>? {
        // Returns null without calling the provider for a disallowed host or an interrupted
        // thread; a usable result is cached, but the retry flags are left unchanged.
        if (!isLookupAllowed(host) || Thread.currentThread().isInterrupted) return null
        val result = lastKnownProvider(host) ?: return null
        if (result.addresses.isEmpty()) return null
        cacheResult(host, result)
        return result.addresses.toList()
    }

    // Every path either returns a non-empty list or throws, because empty results are never cached
    // or returned.
    override fun lookup(hostname: String): List<InetAddress> {
        val host = hostname.lowercase(Locale.US)
        val allow = isLookupAllowed(host)

        // 1. Return active cache
        if (allow && isLookupAllowed(host)) {
            val cached = addressCache[host]
            if (cached != null) {
                if (clock() < cached.until) return cached.addresses.toList()
                addressCache.remove(host, cached)
            }
        }

        try {
            val system = if (allow) {
                lookupWithTimeout(hostname, host)
            } else {
                // Disallowed hosts block on the caller's thread with no timeout; a
                // NullPointerException from the platform is wrapped so callers only see
                // UnknownHostException.
                try {
                    InetAddress.getAllByName(hostname).toList()
                } catch (npe: NullPointerException) {
                    val broken = UnknownHostException("Broken system behaviour for dns lookup of $hostname")
                    broken.initCause(npe)
                    throw broken
                }
            }
            if (system.isNotEmpty()) {
                if (allow && isLookupAllowed(host)) {
                    // System results carry no TTL, so they are cached for a fixed 30 seconds.
                    val ttlSec = SYSTEM_CACHE_TTL_SECONDS.coerceIn(0, MAX_CACHE_TTL_SECONDS)
                    if (ttlSec > 0 && system.isNotEmpty()) {
                        addressCache[host] = CachedAddresses(clock() + ttlSec * 1000L, system.toList())
                    }
                }
                return system
            }
            throw UnknownHostException("System DNS returned no addresses")
        } catch (e: UnknownHostException) {
            // Fallback applies only to allowed names of 1 to 253 characters that contain a dot;
            // anything else rethrows the system error.
            if (!allow || !isLookupAllowed(host) || host.length !in 1..253 || '.' !in host) throw e
            // Each label must be 1 to 63 lowercase letters, digits or hyphens, neither starting
            // nor ending with a hyphen; the empty label in "a..b" also fails.
            if (host.split('.').any { !Pattern.compile("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?").matcher(it).matches() }) throw e
            // IP literals are not resolved again
            if (host.all { it.isDigit() || it == '.' }) throw e
            if (Thread.currentThread().isInterrupted) throw e

            // 2. Check cache again
            val now = clock()
            val cached = addressCache[host]
            if (cached != null) {
                if (now < cached.until) return cached.addresses
                addressCache.remove(host, cached)
            }

            // 3. Handle Retry/Blocked
            // If retry throttled
            if (now < (retryAfter[host] ?: 0L)) {
                // If blocked
                if (now < (blockedUntil[host] ?: 0L)) throw e
                // Soft fail: Try last known
                return lookupLastKnown(host) ?: throw e
            }

            // 4. Coalesce In-flight lookups
            val task = FutureTask<HostLookupResult?> { resolver(host) }
            val winningTask = inFlightLookups.putIfAbsent(host, task)
            
            // If we won the race, run it
            if (winningTask == null) {
                // The winner runs the resolver synchronously on its own thread, and the other
                // callers block in get() with no timeout until it finishes.
                task.run()
            }
            val activeTask = winningTask ?: task

            try {
                // Wait for result
                val result = activeTask.get() ?: throw e

                // Process successful result
                val addresses = result.addresses
                // A null result or an empty list throws inside this try, so the Exception handler
                // below still records a failure and tries the last-known provider.
                if (addresses.isEmpty()) throw e
                
                // Success: cache and clear failure flags
                cacheResult(host, result)
                retryAfter.remove(host)
                blockedUntil.remove(host)
                
                return addresses.toList()
            } catch (ie: InterruptedException) {
                // Interruption restores the flag and rethrows without recording a failure, so no
                // retry window starts.
                Thread.currentThread().interrupt()
                throw e
            } catch (ee: Exception) {
                // Start backoff; try last known unless the failure blocks the host
                if (markingFailure(host, ee)) throw e
                // Every waiter on a failed task reaches this line, so each one re-arms the window
                // from its own clock reading.
                return lookupLastKnown(host) ?: throw e
            } finally {
                // Cleanup
                inFlightLookups.remove(host, activeTask)
                // Periodic cleanup
                if (addressCache.size > MAX_CACHE_SIZE) addressCache.entries.removeAll { clock() >= it.value.until }
                // Pruning runs only when a map exceeds 8 entries and removes only expired entries,
                // so a map stays larger while its entries are live.
                if (retryAfter.size > MAX_CACHE_SIZE) retryAfter.entries.removeAll { clock() >= it.value }
                if (blockedUntil.size > MAX_CACHE_SIZE) blockedUntil.entries.removeAll { clock() >= it.value }
            }
        }
    }

    // Returns true when the failure chain contains a DnsFailureException
    private fun markingFailure(host: String, ex: Exception): Boolean {
         // Example: a failure at t=10 000 ms sets retryAfter to 13 000. Calls before then go
         // straight to the last-known provider, or throw if blockedUntil is set, and the resolver
         // is tried again from 13 000.
         retryAfter[host] = clock() + FAILURE_RETRY_DELAY_MS
         // Walks from ex itself down to the root cause, so a DnsFailureException wrapped in an
         // ExecutionException is still found.
         for (ee in generateSequence<Throwable>(ex) { it.cause }) {
              if (ee is DnsFailureException) {
                  blockedUntil[host] = clock() + FAILURE_RETRY_DELAY_MS
                  return true
              }
         }
         return false
    }
}
