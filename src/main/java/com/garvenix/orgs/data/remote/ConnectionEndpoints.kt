/*
 * The primary API base url, an optional backup and whether failover to the backup is on; built by
 * ViewHelper.createRemoteEndpoint and held by RouteState.
 */
package com.garvenix.orgs.data.remote

data class ConnectionEndpoints(
    val primary: String,
    val backup: String?,
    val failoverEnabled: Boolean
) {
    /** True for a base url this route serves from: its primary or its backup. */
    fun accepts(url: String): Boolean = url == primary || url == backup
}
