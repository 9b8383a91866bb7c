package app.notifications

/**
 * A notification tap: its [nonce], [campaign], [destination] and the time [at] it happened.
 */
internal data class NotificationTap(
    val nonce: String,
    val campaign: String,
    val destination: String,
    val at: Long,
)
