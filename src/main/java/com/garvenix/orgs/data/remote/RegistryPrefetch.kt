/*
 * Asks SessionRegistry to ensure its session, passing null and true.
 */
package com.garvenix.orgs.data.remote

import app.ads.SessionRegistry

class RegistryPrefetch {
    suspend fun run() = SessionRegistry.ensureSession(null, true)
}
