/*
 * For each lookup, chooses between DnsOverHttpsResolver.lookup and a CachingDnsResolver built from
 * the system resolver and DnsOverHttpsResolver::resolveOnHttps. The configured value is read again
 * on every lookup, so a configuration change applies from the next call.
 */
package com.garvenix.orgs.data.remote

import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.net.InetAddress

/** Resolves the configured HTTPS server host directly over HTTPS; other hosts use [dohResolver]. */
internal object HttpsDns : Dns {
    private val dohResolver = CachingDnsResolver(
        { _: String -> true },
        DnsOverHttpsResolver::resolveOnHttps
    )

    override fun lookup(hostname: String): List<InetAddress> {
        // A value that does not parse as a URL sends every host to dohResolver.
        val server = ServerConfigManager.getActiveBaseUrl().toHttpUrlOrNull()
        return if (server != null && server.isHttps && server.host == hostname) {
            // The configured server's own host.
            DnsOverHttpsResolver.lookup(hostname)
        } else {
            dohResolver.lookup(hostname)
        }
    }
}
