/*
 * Bundles an email and its verification flag, an optional name badge, subscription state and
 * plans; ok defaults to false.
 */
package com.garvenix.orgs.data.model

data class SubscriptionMe(
    val ok: Boolean = false,
    val email: String = "",
    val email_verified: Boolean = false,
    val name_badge: NameBadge? = null,
    val subscription: SubscriptionInfo = SubscriptionInfo(),
    val plans: List<SubscriptionPlan> = emptyList(),
)
