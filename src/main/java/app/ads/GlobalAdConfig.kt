/*
 * The parts of the ad center config that are not ad placements; AdManager keeps the latest one.
 */
package app.ads

/** The ad center config's non-placement settings, as parseConfig read them. */
data class GlobalAdConfig(val subscription: SubscriptionConfig)

/** The subscription part: the checkout link (absolute, or relative to the API origin). */
data class SubscriptionConfig(val checkoutUrl: String)
