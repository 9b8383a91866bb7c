/*
 * Checks the network route again (kind 1, the policy screen's retry button): the last decision
 * is dropped and a new route generation starts, so a probe of the old one no longer counts.
 */
package callbacks

import app.network.policy.NetworkPolicyManager

class RetryAction(private val kind: Int) : () -> Unit {
    override fun invoke() {
        NetworkPolicyManager.lastResult = null
        NetworkPolicyManager.generation++
        NetworkPolicyManager.refresh()
    }
}
