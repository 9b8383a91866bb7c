/*
 * Triggers host resolution on the shared router's resolver and returns nothing.
 */
package com.garvenix.orgs.data.remote

class ConnectionCheckTask {
    suspend fun run() {
        ConnectionRouter.connections.resolve()
    }
}
