/*
 * Applies a recovery route under the session-generation guard and reports whether it was taken,
 * notifying ServerConfigManager only after acceptance.
 */
package com.garvenix.orgs.data.remote

import app.library.SessionStore

class RecoveryRouteAcceptor : (ConnectionEndpoints, String, Long, RecoveryRoute) -> Boolean {

    override fun invoke(
        endpoints: ConnectionEndpoints,
        baseUrl: String,
        generation: Long,
        route: RecoveryRoute,
    ): Boolean {
        // This stays false when the guarded block is skipped, so a stale generation returns false.
        var accepted = false
        // The route is applied only while the session store still matches the given generation
        SessionStore.runIfCurrentGeneration(generation) {
            accepted = ServerConfigManager.applyRecoveryRoute(endpoints, baseUrl, route)
        }
        if (accepted) {
            ServerConfigManager.onRecoveryRouteAccepted()
        }
        return accepted
    }
}
