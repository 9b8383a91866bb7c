/*
 * A playback history token from HistorySync.getPlaybackToken: the user and session generation it
 * was taken for and the user's deletion epoch at that time. isPlaybackTokenValid refuses it after
 * a user or generation change, or once a later clear or deletion covers the post.
 */
package app.playback

data class OverlayDrawable(
    val userId: String,
    val generation: Long,
    val at: Long,
)
