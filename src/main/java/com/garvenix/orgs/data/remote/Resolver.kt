/*
 * Groups a host, its IP bytes, an IPv6 string and a path.
 */
package com.garvenix.orgs.data.remote

data class Resolver(
    val host: String,
    val ip: ByteArray,
    val ipv6: String,
    val path: String,
)
