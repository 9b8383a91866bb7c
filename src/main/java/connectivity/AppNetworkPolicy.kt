/*
 * The network policy under the names the network policy screen reads: AppNetworkPolicy is
 * app.network.policy.NetworkPolicyManager, PolicyDecision its RoutePolicy, and BlockReason the
 * reason codes its decisions carry. status is the last decision (allow until one is made),
 * activeCheck the connection probe still running, and the listeners are the manager's own.
 */
package connectivity

import app.network.policy.NetworkPolicyManager
import app.network.policy.PolicyResult
import app.network.policy.RoutePolicy
import java.util.concurrent.Future

typealias AppNetworkPolicy = NetworkPolicyManager

typealias PolicyDecision = RoutePolicy

/** The reason codes of a blocking decision (PolicyResult.reason). */
object BlockReason {
    const val PRIVATE_DNS = "private_dns"
    const val SYSTEM_PROXY = "system_proxy"
    const val UNREVIEWED_VPN = "unreviewed_vpn"
    const val VPN_BYPASS_WARNING = "vpn_bypass_warning"
}

val NetworkPolicyManager.status: PolicyResult
    get() = lastResult ?: PolicyResult(RoutePolicy.ALLOW, null, null)

val PolicyResult.decision: RoutePolicy
    get() = action

/** The probe of the current route still running, or null. */
val NetworkPolicyManager.activeCheck: Future<*>?
    get() = pendingCheck?.takeIf { !it.isDone }

fun NetworkPolicyManager.addListener(listener: () -> Unit) {
    if (!listeners.contains(listener)) listeners.add(listener)
}

fun NetworkPolicyManager.removeListener(listener: () -> Unit) {
    listeners.remove(listener)
}
