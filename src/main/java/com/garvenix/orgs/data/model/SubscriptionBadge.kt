/*
 * Holds a verification flag plus badge level, color and label for a subscription.
 */
package com.garvenix.orgs.data.model

data class SubscriptionBadge(
    val verified: Boolean = false,
    val badge_level: Int = 0,
    val badge_color: String = "",
    val badge_label: String = "",
)
