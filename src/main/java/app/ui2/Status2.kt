/*
 * Holds a snapshot of verification and subscription status, where null fields mean a value is not
 * known.
 */
package app.ui2

data class Status2(
    val adminVerified: Boolean?,
    val subscribed: Boolean?,
    val privateDetails: Boolean,
    val planName: String?,
    val expiresAt: String?,
    val daysLeft: Int?,
    val verificationTitle: String?,
    val verificationLevel: Int?,
) {
    /**
     * Prints all eight fields under the label Status rather than Status2.
     */
    override fun toString(): String =
        "Status(adminVerified=$adminVerified, subscribed=$subscribed, privateDetails=$privateDetails, planName=$planName, expiresAt=$expiresAt, daysLeft=$daysLeft, verificationTitle=$verificationTitle, verificationLevel=$verificationLevel)"
}
