package app.panel

import okhttp3.Dns
import app.tracking2.ConfigValueProvider
import java.net.InetAddress
import java.net.URI
import java.util.Locale
import java.util.regex.Pattern

object UriValidator {
    @Volatile
    var resolverMode: Dns = Dns.SYSTEM

    /** The resolver that the public-address rule asks first. */
    val fallbackPolicy: Dns get() = resolverMode

    /** Resolves a host only to public addresses (sharedPool's rule). */
    val dns: Dns get() = object : Dns { override fun lookup(hostname: String) = sharedPool.resolve(hostname) }

    val sharedPool: ConfigValueProvider = ConfigValueProvider(5)

    /**
     * `true` when [address] is a publicly routable address for the purposes of
     * the package's outbound policy:
     *  - **IPv4** outside the private, loopback, link-local and
     *    special-purpose ranges listed below.
     *  - **NAT64** (64:ff9b::/96): the embedded IPv4 is re-checked
     *    recursively.
     *  - **IPv6** inside global unicast (2000::/3) but outside the
     *    special-purpose prefixes listed below.
     * Any other address is not public.
     */
    fun isPublicAddress(address: InetAddress): Boolean {
        if (address.isAnyLocalAddress || address.isLoopbackAddress) return false
        if (address.isLinkLocalAddress || address.isSiteLocalAddress) return false
        if (address.isMulticastAddress) return false
        val bytes = address.address
        val ints = bytes.map { it.toInt() and 0xFF }
        if (ints.size == 4) {
            val (b0, b1, b2) = ints
            return when {
                // 0.x.x.x — "this" network; never routable.
                b0 == 0 -> false
                // 10.0.0.0/8 — RFC 1918.
                b0 == 10 -> false
                // 127.0.0.0/8 — loopback (also covered above, but be explicit).
                b0 == 127 -> false
                // 224.0.0.0 and above — multicast and reserved.
                b0 >= 224 -> false
                // 100.64.0.0/10 — RFC 6598 carrier-grade NAT.
                b0 == 100 && b1 in 64..127 -> false
                // 169.254.0.0/16 — link-local.
                b0 == 169 && b1 == 254 -> false
                // 172.16.0.0/12 — RFC 1918.
                b0 == 172 && b1 in 16..31 -> false
                // 192.168.0.0/16 — RFC 1918.
                b0 == 192 && b1 == 168 -> false
                // 192.0.0.0/24 (IANA special) and 192.0.2.0/24 (TEST-NET-1).
                b0 == 192 && b1 == 0 && b2 in intArrayOf(0, 2) -> false
                // 192.88.99.0/24 — deprecated 6to4 relay anycast.
                b0 == 192 && b1 == 88 && b2 == 99 -> false
                // 198.18.0.0/15 — benchmark.
                b0 == 198 && b1 in 18..19 -> false
                // 198.51.100.0/24 — TEST-NET-2.
                b0 == 198 && b1 == 51 && b2 == 100 -> false
                // 203.0.113.0/24 — TEST-NET-3.
                b0 == 203 && b1 == 0 && b2 == 113 -> false
                else -> true
            }
        }
        // NAT64 64:ff9b::/96 -> re-check the embedded v4.
        if (ints.size == 16 && ints.take(4) == listOf(0, 100, 255, 155) && ints.subList(4, 12).all { it == 0 }) {
            return isPublicAddress(InetAddress.getByAddress(bytes.copyOfRange(12, 16)))
        }
        if (ints.size == 16) {
            // Only global unicast (2000::/3) can be public.
            if (ints[0] in 32..63) {
                return when {
                    // 2002::/16 — 6to4.
                    ints[0] == 0x20 && ints[1] == 0x02 -> false
                    // 2001:db8::/32 — documentation.
                    ints[0] == 0x20 && ints[1] == 0x01 && ints[2] == 0x0D && ints[3] == 0xB8 -> false
                    // 2001::/32 — Teredo.
                    ints[0] == 0x20 && ints[1] == 0x01 && ints[2] == 0x00 && ints[3] == 0x00 -> false
                    // 2001:2::/32 — benchmarking.
                    ints[0] == 0x20 && ints[1] == 0x01 && ints[2] == 0x00 && ints[3] == 0x02 -> false
                    // 2001:10:: up to 2001:3f:ffff:: — special-purpose (ORCHID and others).
                    ints[0] == 0x20 && ints[1] == 0x01 && ints[2] == 0x00 && ints[3] in 0x10..0x3F -> false
                    // 3fff::/20 — documentation.
                    ints[0] == 0x3F && ints[1] == 0xFF && ints[2] < 0x10 -> false
                    else -> true
                }
            }
        }
        return false
    }

    /**
     * `true` when [a] and [b] share the same `(scheme, host, port)`.
     * Scheme and host compare case-insensitively; a missing port counts as
     * 443 for https and 80 otherwise.
     */
    fun isSameOrigin(a: URI, b: URI): Boolean {
        if (a.scheme.equals(b.scheme, ignoreCase = true) && a.host.equals(b.host, ignoreCase = true)) {
            val portA = if (a.port >= 0) a.port else if (a.scheme.equals("https", ignoreCase = true)) 443 else 80
            val portB = if (b.port >= 0) b.port else if (b.scheme.equals("https", ignoreCase = true)) 443 else 80
            return portA == portB
        }
        return false
    }

    /**
     * Strict <code>https</code>/<code>http</code> URL validator. Rejects:
     *  - any scheme other than <code>https</code> or <code>http</code>.
     *  - URLs containing userinfo (<code>user:pass@host</code>) or a fragment.
     *  - ports other than the scheme's default, [extraHttpsPorts] for
     *    <code>https</code> or [extraHttpPorts] for <code>http</code>.
     *  - hosts that are blank, <code>localhost</code>, <code>*.localhost</code>,
     *    <code>*.local</code>, or end with a dot.
     *  - literal addresses that are not public per [isPublicAddress].
     *
     * @param extraHttpsPorts additional <code>https</code> ports; at most four,
     *   each in 1..65535.
     * @param extraHttpPorts additional <code>http</code> ports; only 8080 is
     *   accepted.
     *
     * @throws [NetworkPolicyRejectedException] for any rejection case.
     */
    fun validateUrl(value: String, extraHttpsPorts: Set<Int> = emptySet(), extraHttpPorts: Set<Int> = emptySet()): URI {
        require(extraHttpsPorts.size <= 4) { throw NetworkPolicyRejectedException() }
        require(extraHttpsPorts.all { it in 1..65535 }) { throw NetworkPolicyRejectedException() }
        require(extraHttpPorts.all { it == 8080 }) { throw NetworkPolicyRejectedException() }
        // Bound the input length before parsing, so a multi-megabyte URL
        // cannot exhaust parser memory.
        require(value.length in 1..8192) { throw NetworkPolicyRejectedException() }
        // Reject whitespace, control characters, backslashes and DEL before parsing.
        require(value.none { c -> c.code <= 0x20 || c == '\\' || c.code == 0x7F }) {
            throw NetworkPolicyRejectedException()
        }
        require(!Pattern.compile("%(?:[01][0-9a-f]|20|5c|7f)", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(value).find()) {
            throw NetworkPolicyRejectedException()
        }
        val uri = try { URI(value) } catch (_: Exception) { throw NetworkPolicyRejectedException() }
        val rawScheme = uri.scheme?.lowercase(Locale.US)
        val rawHost = uri.host ?: throw NetworkPolicyRejectedException()
        val rawHostLower = rawHost.removePrefix("[").removeSuffix("]")
                .lowercase(Locale.US)

        if (rawScheme !in listOf("https", "http")) throw NetworkPolicyRejectedException()
        if (uri.rawUserInfo != null) throw NetworkPolicyRejectedException()
        if (uri.rawFragment != null) throw NetworkPolicyRejectedException()
        val portOk = uri.port in listOf(-1, if (rawScheme == "https") 443 else 80)
        val httpsPortOk = rawScheme == "https" && uri.port in extraHttpsPorts
        val httpPortOk = rawScheme == "http" && uri.port in extraHttpPorts
        if (!portOk && !httpsPortOk && !httpPortOk) throw NetworkPolicyRejectedException()
        if (rawHostLower.isBlank() ||
            rawHostLower == "localhost" ||
            rawHostLower.endsWith(".localhost") ||
            rawHostLower.endsWith(".local") ||
            rawHostLower.endsWith(".")) throw NetworkPolicyRejectedException()

        // A host with anything besides digits and dots is a name: its labels
        // are checked and it is accepted without resolving DNS.
        if (!rawHostLower.contains(':')) {
            for (i in rawHostLower.indices) {
                val c = rawHostLower[i]
                if ((c in '0'..'9') || c == '.') continue
                if (rawHostLower.length <= 253 && rawHostLower.contains('.')) {
                    val labels = rawHostLower.split('.')
                    if (labels.any { !Pattern.compile("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?").matcher(it).matches() }) {
                        throw NetworkPolicyRejectedException()
                    }
                    return uri
                } else {
                    throw NetworkPolicyRejectedException()
                }
            }
        }
        // A host of digits and dots must be four canonical parts in 0..255
        // (no shorthand or leading zeros).
        if (!rawHostLower.contains(':')) {
            val parts = rawHostLower.split('.')
            require(parts.size == 4) { throw NetworkPolicyRejectedException() }
            for (part in parts) {
                val n = part.toIntOrNull()
                require(n != null && n in 0..255 && part == n.toString()) {
                    throw NetworkPolicyRejectedException()
                }
            }
        }
        // Literal addresses must parse and pass `isPublicAddress`.
        val isIpv6Shape = rawHostLower.contains(':')
        val parsed = try { InetAddress.getByName(rawHostLower) } catch (_: Exception) {
            throw NetworkPolicyRejectedException()
        }
        // An IPv6-shaped host must parse to a 16-byte address.
        if (isIpv6Shape && parsed.address.size != 16) {
            throw NetworkPolicyRejectedException()
        }
        val allReject = isPublicAddress(parsed)
        if (!allReject) {
            throw NetworkPolicyRejectedException()
        }
        return uri
    }
}
