/*
 * Pairs a ready ad callback with its ready time, which AdRequestCache ages.
 */
package app.ads

data class ReadyAd(
    val ad: AdEventCallback,
    val timestamp: Long,
) {
    override fun toString(): String = "Ready(ad=$ad, at=$timestamp)"
}
