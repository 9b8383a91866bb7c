/*
 * Fetches the appeal reply without toasts, a liveness probe or rebinding. When the reply is
 * non-blank, it is shown in the reply box and marked seen.
 */
package app.ban

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.guard.BanActivity

suspend fun appealReplyLoader(
    activity: BanActivity,
) {
    val status = runCatching { RemoteRepository.fetchAppealStatus() }.getOrNull()
        ?: return
    // && short-circuits, so this returns only when the reply is blank.
    status.reply.isBlank() && return
    val replyText = status.reply
    if (BanActivity.canUpdateUi()) {
        activity.findViewById<TextView>(R.id.ban_reply_text).text =
            replyText
        activity.findViewById<LinearLayout>(R.id.ban_reply_box).visibility = View.VISIBLE
    }
    runCatching { RemoteRepository.markAppealSeen() }
}
