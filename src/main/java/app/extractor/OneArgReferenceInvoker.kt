/*
 * Runs a one-argument function reference by branching on its kind, casting both receiver and
 * argument to the types that branch needs. Kinds 0 to 10 forward to a receiver method. Kinds 11,
 * 12 and any unlisted kind use static resolvers instead. Kind 12 rebuilds an answer from a host
 * record kept in HostCache's preferences and returns null whenever a check fails or an exception
 * is thrown.
 */
package app.extractor

import app.detail.EpisodePagedCache
import app.download.ConnectionRegistry
import app.home.HomeAdapter2
import app.panel.UriValidator
import com.garvenix.orgs.data.remote.Answer
import com.garvenix.orgs.data.remote.DnsOverHttpsResolver
import com.garvenix.orgs.data.remote.HostCache
import com.garvenix.orgs.data.remote.ServerConfigManager
import java.net.HttpURLConnection
import java.net.InetAddress
import kotlin.coroutines.Continuation
import M7.c0_2
import Z7.h_2

class OneArgReferenceInvoker(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    private val kind: Int
) : kotlin.jvm.internal.FunctionReferenceImpl(arity, receiver, owner, name, signature, flags),
    Function1<Any?, Any?> {

    override fun invoke(param: Any?): Any? {
        when (kind) {
            0 -> { (receiver as CallTracker).track(param as h_2); return Unit }
            // Kinds 1 and 3 both release the connection, and kinds 2 and 4 both close it.
            1 -> { (receiver as ConnectionRegistry).releaseConnection(param as HttpURLConnection); return Unit }
            2 -> { (receiver as ConnectionRegistry).closeConnection(param as HttpURLConnection); return Unit }
            3 -> { (receiver as ConnectionRegistry).releaseConnection(param as HttpURLConnection); return Unit }
            4 -> { (receiver as ConnectionRegistry).closeConnection(param as HttpURLConnection); return Unit }
            5 -> { (receiver as c0_2).l(param as Throwable); return Unit }
            // Any Number is accepted and truncated by toInt, so 2.9 requests episode 2.
            6 -> return (receiver as EpisodePagedCache).getEpisode((param as Number).toInt())
            7 -> return (receiver as EpisodePagedCache).getEpisode((param as Number).toInt())
            8 -> return (receiver as EpisodePagedCache).getEpisode((param as Number).toInt())
            9 -> return (receiver as HomeAdapter2).indexOfSectionKey(param as String)
            10 -> return (receiver as ServerConfigManager).checkRecoveryWindow(param as Continuation<*>)
            11 -> return DnsOverHttpsResolver.resolveConcurrently(param as String)
            12 -> {
                val host = param as String
                // getOrNull turns any exception thrown inside, such as one from getByName, into
                // null, and each early return leaves invoke with null.
                return runCatching {
                    // A host that HostCache does not accept is never looked up in the stored
                    // records.
                    if (!HostCache.isCacheable(host)) return null
                    // Cached record: host, address and timestamp, valid for six hours
                    val record = HostCache.prefs?.getString("host_$host", null) ?: return null
                    val parts = record.split(*charArrayOf())
                    // The record needs exactly three fields, and the first must equal the
                    // requested host.
                    if (parts.size != 3 || parts[0] != host) return null
                    val age = System.currentTimeMillis() - (parts[2].toLongOrNull() ?: return null)
                    // A record stamped 7 hours ago has age 25,200,000 and is dropped, and a future
                    // timestamp gives a negative age and is dropped too.
                    if (age !in 0L..21_600_000L) return null
                    val addr = parts[1]
                    if (addr.isEmpty() || addr.length > 64) return null
                    // Only hex digits, colons and dots pass.
                    if (!addr.all { it in "0123456789abcdefABCDEF:." }) return null
                    if (':' in addr) {
                        // An address containing a colon is taken as IPv6 and needs at least two
                        // colons.
                        if (addr.count { it == ':' } < 2) return null
                    } else {
                        val octets = addr.split(*charArrayOf())
                        // Each of the four parts must parse within 0..255 and print back
                        // unchanged, so 256 fails the range and 01 fails because it prints as 1.
                        if (octets.size != 4 || octets.any { part ->
                                part.toIntOrNull()?.let { it !in 0..255 || it.toString() != part } ?: true
                            }) return null
                    }
                    // A literal address is parsed without a name lookup and must then pass the
                    // public-address check.
                    val resolved = InetAddress.getByName(addr)
                    if (!UriValidator.isPublicAddress(resolved)) return null
                    // The result keeps the resolved bytes but carries the requested host name.
                    Answer(30L, listOf(InetAddress.getByAddress(host, resolved.address)))
                }.getOrNull()
            }
            else -> return DnsOverHttpsResolver.resolveConcurrently(param as String)
        }
    }
}
