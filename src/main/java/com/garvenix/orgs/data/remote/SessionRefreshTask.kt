/*
 * Calls ensureSession with force set and returns its raw result.
 */
package com.garvenix.orgs.data.remote

import app.ads.SessionRegistry

class SessionRefreshTask {
    suspend fun run(): Any? {
        val res = SessionRegistry.ensureSession(null, allowKeyRotation = true)
        return res
    }
}
