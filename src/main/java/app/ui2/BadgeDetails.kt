/*
 * What the badge details sheet shows: the name badge (visible or not, its label and level) and the
 * membership, whose plan, expiry and days left are known only for an active plan. membershipKnown
 * is false when the subscription could not be read, and only the badge is shown then.
 */
package app.ui2

data class BadgeDetails(
    val badgeVisible: Boolean?,
    val membershipActive: Boolean?,
    val membershipKnown: Boolean,
    val membershipPlan: String?,
    val membershipExpires: String?,
    val daysLeft: Int?,
    val badgeLabel: String?,
    val level: Int?
)
