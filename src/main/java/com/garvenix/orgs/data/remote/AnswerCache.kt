/*
 * The last good DNS-over-HTTPS answer per host (lowercased), kept for this process.
 * DnsOverHttpsResolver stores each winning answer; CachingDnsResolver loads it as the last-known
 * answer when a fresh lookup fails.
 */
package com.garvenix.orgs.data.remote

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object AnswerCache {

    private const val MAX_HOSTS = 64

    private val answers = ConcurrentHashMap<String, HostLookupResult>()

    fun store(host: String, result: HostLookupResult) {
        if (answers.size >= MAX_HOSTS) answers.clear()
        answers[host.removeSuffix(".").lowercase(Locale.US)] = result
    }

    fun load(host: String): HostLookupResult? = answers[host.removeSuffix(".").lowercase(Locale.US)]
}
