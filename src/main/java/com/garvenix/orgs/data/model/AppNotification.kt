/*
 * Notification record in which absent fields default to empty strings or false. route_type and the
 * id fields after it describe where the notification leads. The substring check behind isBroadcast
 * is case-sensitive, so a kind of "broadcast_all" counts as a broadcast but "Broadcast" does not.
 */
package com.garvenix.orgs.data.model

data class AppNotification(
    val id: String = "",
    val kind: String = "",
    val category: String = "",
    val title: String = "",
    val body: String = "",
    val context: String = "",
    val image: String = "",
    val created_at: String = "",
    val created: String = "",
    val is_read: Boolean = false,
    // Structured destination of the notification.
    val route_type: String = "",
    val report_id: String = "",
    val post_id: String = "",
    val series_post_id: String = "",
    val episode_id: String = "",
    val section: String = "",
    val url: String = "",
    /** Key selecting the notification sound. */
    val sound_key: String = "",
) {
    /** True when [kind] contains "broadcast". */
    val isBroadcast: Boolean get() = kind.contains("broadcast")
}
