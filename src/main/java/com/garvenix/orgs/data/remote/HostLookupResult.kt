/*
 * One DNS-over-HTTPS answer: its addresses and the time (seconds) they may be cached for.
 * DnsOverHttpsResolver.parseAnswer builds it; CachingDnsResolver caches it.
 */
package com.garvenix.orgs.data.remote

import java.net.InetAddress

data class HostLookupResult(val ttlSeconds: Long, val addresses: List<InetAddress>)
