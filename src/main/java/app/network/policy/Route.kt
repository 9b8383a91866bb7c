/*
 * The value types of the network policy: the route the app's traffic takes, a probe's outcome for
 * one route generation, the binding a server reply is applied against, and the decision.
 */
package app.network.policy

import android.net.Network
import app.net.request.ResolverMode

/** The network in use and what it routes through: a VPN, an HTTP proxy, a private DNS server. */
data class Route(
    val network: Network?,
    val vpn: Boolean,
    val proxyHost: String?,
    val privateDnsServer: String?,
)

/** A connection probe's outcome: the mode it found, for which generation, and when. */
class RouteState(val mode: ResolverMode, val generation: Long, val checkedAt: Long)

/** The session key in force when a policy request left; a reply for another one is dropped. */
data class Binding(val sessionKey: String)

enum class RoutePolicy { ALLOW, BLOCK }

/** The decision for the current route; reason and host say why it blocks. */
class PolicyResult(val action: RoutePolicy, val reason: String?, val host: String?)

/** Counts the automatic probes of one route generation. */
class CheckCounter(private val limit: Int) {
    var count = 0
        private set

    fun tryTake(): Boolean = if (count < limit) { count++; true } else false

    fun reset() {
        count = 0
    }
}

/** The probe in flight: its call, so a newer probe or a pause can tell whose it is. */
class ProbeNotifier {
    val activeCall = java.util.concurrent.atomic.AtomicReference<Any?>(null)
}
