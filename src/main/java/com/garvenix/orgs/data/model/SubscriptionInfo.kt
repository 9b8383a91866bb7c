/*
 * Subscription state; the defaults mean inactive, auto_renew true, max_devices 1, ads_off false
 * and an empty badge.
 */
package com.garvenix.orgs.data.model

data class SubscriptionInfo(
    val active: Boolean = false,
    val plan_id: String = "",
    val plan_name: String = "",
    val expires_at: String = "",
    val days_left: Int = 0,
    val auto_renew: Boolean = true,
    val max_devices: Int = 1,
    val ads_off: Boolean = false,
    val badge: SubscriptionBadge = SubscriptionBadge(),
)
