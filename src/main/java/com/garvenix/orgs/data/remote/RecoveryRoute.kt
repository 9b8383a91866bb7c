/*
 * Holds a primary base URL, optional token, backup URL and failover flag.
 */
package com.garvenix.orgs.data.remote

data class RecoveryRoute(
    val primary: String,
    val token: String?,
    val backup: String?,
    val failoverEnabled: Boolean?
)
