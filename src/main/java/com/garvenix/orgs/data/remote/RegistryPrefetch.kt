/*
 * Asks SessionRegistry to refresh, passing null and true.
 */
package com.garvenix.orgs.data.remote

import app.ads.SessionRegistry

class RegistryPrefetch {
    suspend fun run() = SessionRegistry.refresh(null, true)
}
