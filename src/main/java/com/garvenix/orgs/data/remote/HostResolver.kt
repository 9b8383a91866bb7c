/*
 * Keeps the API route on a base URL that answers. resolve probes the primary and, when it is
 * unavailable and failover is on, moves to a backup that answers. tryFailover runs after a request
 * to a base failed: it moves to the route's other base when that one answers, else, where recovery
 * is allowed, fetches a recovery route and hands it to acceptRecoveryRoute under the caller's
 * session generation. Route changes go through selectConnection, which refuses them once the
 * active base has moved. Calls run one at a time, and a recovery fetch is made at most once a
 * minute on the given clock.
 */
package com.garvenix.orgs.data.remote

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HostResolver(
    private val endpoints: () -> ConnectionEndpoints,
    private val base: () -> String,
    private val clock: () -> Long,
    private val probe: suspend (String) -> ResolvedHost,
    private val selectConnection: (String, String) -> Boolean,
    private val canRecover: () -> Boolean,
    private val fetchRecoveryRoute: suspend () -> RecoveryRoute?,
    private val acceptRecoveryRoute: (ConnectionEndpoints, String, Long, RecoveryRoute) -> Boolean,
) {
    private val mutex = Mutex()

    @Volatile
    private var lastRecoveryAt: Long? = null

    suspend fun resolve() {
        mutex.withLock {
            val route = endpoints()
            val current = base()
            if (route.primary.isEmpty()) return
            if (probe(route.primary) != ResolvedHost.UNAVAILABLE) {
                if (current != route.primary) selectConnection(current, route.primary)
                return
            }
            val backup = route.backup?.takeIf { route.failoverEnabled } ?: return
            if (current != backup && probe(backup) != ResolvedHost.UNAVAILABLE) selectConnection(current, backup)
        }
    }

    /** True when the active base is no longer failedBase (moved here or elsewhere). */
    suspend fun tryFailover(failedBase: String, generation: Long): Boolean = mutex.withLock {
        if (base() != failedBase) return@withLock true
        val route = endpoints()
        val other = when (failedBase) {
            route.primary -> route.backup?.takeIf { route.failoverEnabled }
            route.backup -> route.primary
            else -> null
        }
        if (other != null && probe(other) != ResolvedHost.UNAVAILABLE && selectConnection(failedBase, other)) {
            return@withLock true
        }
        if (!canRecover()) return@withLock false
        val now = clock()
        val last = lastRecoveryAt
        if (last != null && now - last in 0L until 60_000L) return@withLock false
        lastRecoveryAt = now
        val recovered = fetchRecoveryRoute() ?: return@withLock false
        if (base() != failedBase) return@withLock true
        acceptRecoveryRoute(route, failedBase, generation, recovered)
    }
}
