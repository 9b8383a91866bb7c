/*
 * Only for reason "account_refresh_required" does it first force a session renewal. A failed
 * renewal returns false without asking the registry; otherwise the result is isRequired().
 */
package com.garvenix.orgs.data.remote

import app.ads.SessionRegistry

class AccountRefreshTask(
    private val reason: String,
    private val accessToken: String,
    private val repository: SessionRegistry,
    private val userId: String,
) {
    suspend fun run(): Boolean {
        if (reason != "account_refresh_required") {
            return repository.isRequired()
        }
        return RemoteRepository.renewSessionWithTimeout(
            accessToken = accessToken,
            force = true,
        ) && repository.isRequired()
    }
}
