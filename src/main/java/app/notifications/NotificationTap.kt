package app.notifications

/**
 * A notification tap: the time [tapTime] it happened, its [nonce], [campaign] and [destination].
 */
data class NotificationTap(
    val tapTime: Long,
    val nonce: String,
    val campaign: String,
    val destination: String,
)
