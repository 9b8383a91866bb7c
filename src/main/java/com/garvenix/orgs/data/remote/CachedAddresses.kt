/*
 * Holds resolved addresses with an expiry value; hashCode mixes both fields, and toString lists
 * them.
 */
package com.garvenix.orgs.data.remote

import java.net.InetAddress

internal data class CachedAddresses(val until: Long, val addresses: List<InetAddress>) {
    override fun hashCode(): Int = addresses.hashCode() * 31 + until.hashCode()

    override fun toString(): String = "Cached(addresses=$addresses, until=$until)"
}
