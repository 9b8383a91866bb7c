/*
 * Immutable notification target whose fields, apart from kind, default to empty strings.
 */
package app.notifications

data class NotificationTarget(
    val kind: NotificationSource,
    val id: String = "",
    val episode: String = "",
    val section: String = "",
    val url: String = "",
    val channel: String = "",
    val stableKey: String = "",
)
