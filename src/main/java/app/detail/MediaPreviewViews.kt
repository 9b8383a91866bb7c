/*
 * The views of the trailer preview dialog that MediaPreviewDialog keeps after show() has found
 * them: the reaction row (icons and counts), the comment count, the media area (content layout,
 * player container, player, web view, play icon, progress and error views).
 */
package app.detail

import android.view.View

class MediaPreviewViews {
    var commentCount: View? = null
    var dislikeCount: View? = null
    var dislikeIcon: View? = null
    var contentLayout: View? = null
    var likeCount: View? = null
    var likeIcon: View? = null
    var progressBar: View? = null
    var playIcon: View? = null
    var playerView: View? = null
    var playerContainer: View? = null
    var errorView: View? = null
    var webView: View? = null
}
