/*
 * A server-order policy as PolicyParser reads it: its revision, whether it is configured, the
 * provider keys in the order sources are tried, each provider's domains and the host aliases.
 */
package com.garvenix.orgs.data.remote

data class ServerInfo(
    val revision: String,
    val configured: Boolean,
    val order: List<String>,
    val providers: List<ProviderRule>,
    val aliases: Map<String, String>,
)

/** One provider of a policy: its source key and the domains it serves. */
data class ProviderRule(
    val key: String,
    val domains: List<String>,
)
