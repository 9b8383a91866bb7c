/*
 * Handles clicks on the ban screen, choosing behaviour by kind: kind 0 submits the typed appeal
 * and any other kind refreshes the deadline. While a send is pending, activity.dismissed blocks
 * further submissions and the status view is dimmed. Both are reset when the request returns. The
 * result then shows the reply box and check-status label, a rate-limit toast, or a failure toast.
 */
package app.ban

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.artwork.ViewUtils
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.Repo
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.guard.BanActivity
import kotlinx.coroutines.launch

class BanClickListener(
    val activity: BanActivity,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            0 -> {
                // Taps are ignored when the UI cannot be updated or a send is already in flight.
                if (BanActivity.canUpdateUi() && !activity.dismissed) {
                    val message = activity.findViewById<EditText>(R.id.ban_appeal_input)
                    // Trimming makes whitespace-only input count as empty, so it is refused with a
                    // toast before any network call.
                    val text = message.text.toString().trim()
                    if (text.isEmpty()) {
                        ViewUtils.showToast(activity, activity.getString(R.string.ban_appeal_empty))
                        return
                    }
                    activity.dismissed = true
                    val status = activity.findViewById<TextView>(R.id.ban_appeal_status)
                    status.alpha = 0.6f
                    activity.lifecycleScope.launch {
                        // Any exception from sendAppeal is replaced by a default AppealSend, so
                        // the branches below always get a result.
                        val result = runCatching {
                            RemoteRepository.sendAppeal(text)
                        }.getOrDefault(Repo.AppealSend())
                        // The flag and the dimming are reset before the canUpdateUi check, so the
                        // button unlocks even when the outcome cannot be shown.
                        activity.dismissed = false
                        status.alpha = 1f
                        if (!BanActivity.canUpdateUi()) return@launch
                        // ok wins over rateLimited; a result with neither shows the generic
                        // failure toast.
                        if (result.ok) {
                            message.setText("")
                            // Show the sent message, falling back to the default text when blank.
                            val message2 = activity.findViewById<TextView>(R.id.ban_reply_message)
                            message2.setText(
                                result.message.ifBlank { activity.getString(R.string.ban_appeal_sent) }
                            )
                            activity.findViewById<LinearLayout>(R.id.ban_reply_message_box).visibility =
                                View.VISIBLE
                            activity.findViewById<TextView>(R.id.ban_check_status).visibility =
                                View.VISIBLE
                            ViewUtils.showToast(activity, activity.getString(R.string.ban_appeal_sent))
                        } else if (result.rateLimited) {
                            ViewUtils.showToast(activity, activity.getString(R.string.ban_appeal_limited))
                        } else {
                            ViewUtils.showToast(activity, activity.getString(R.string.ban_appeal_failed))
                        }
                    }
                }
            }

            else -> activity.refreshDeadline(true)
        }
    }
}
