/*
 * One notification channel that PushManager creates: the raw sound (0 for a silent, low-importance
 * channel), the channel id, its shown name and whether it posts at high importance.
 */
package app.notifications

data class ChannelSpec(
    val soundResId: Int,
    val channelId: String,
    val label: String,
    val highPriority: Boolean,
)
