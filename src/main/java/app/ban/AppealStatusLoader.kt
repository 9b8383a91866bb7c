/*
 * Refreshes the ban screen's appeal state. It first probes liveness: it pings the release gate
 * when not banned, or refreshes the session on the IO dispatcher when banned. It then finishes the
 * activity, stops with a toast on a release ban, or fetches the appeal reply, shows it and marks
 * it seen. Whichever path or exception ends the call, the finally block clears activity.expired
 * and rebinds the content.
 */
package app.ban

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.ads.SessionRegistry
import app.artwork.ViewUtils
import app.library.GuardController
import app.library.LocalizedStrings
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.guard.BanActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun appealStatusLoader(
    activity: BanActivity,
    showToast: Boolean
) {
    try {
        // A probe counts as alive only if it completes without throwing. In the banned case
        // refresh's own Boolean is used, and any exception gives false.
        val appAliveBeforeFetch = if (!GuardController.isBanned) {
            runCatching {
                RemoteRepository.pingReleaseGate()
                true
            }.getOrDefault(false)
        } else {
            runCatching {
                withContext(Dispatchers.IO) { SessionRegistry.refresh() }
            }.getOrDefault(false)
        }
        // An inactive guard closes the screen. The finally block still runs, but bindContent is
        // skipped if the activity is already destroyed.
        if (!GuardController.isActive) {
            activity.finish()
            return
        }
        if (GuardController.isReleaseBanned) {
            if (showToast) {
                ViewUtils.showToast(
                    activity,
                    if (appAliveBeforeFetch) {
                        activity.getString(R.string.ban_forensic_refresh_active)
                    } else {
                        activity.getString(R.string.ban_forensic_refresh)
                    }
                )
            }
            return
        }
        // When the UI cannot be updated the fetch is skipped, and the null status falls into the
        // toast branch below.
        val status = if (!BanActivity.canUpdateUi()) {
            null
        } else {
            runCatching { RemoteRepository.fetchAppealStatus() }.getOrNull()
        }
        // A missing, failed or blank reply ends here, with toast wording chosen by the earlier
        // probe result.
        if (status == null || status.reply.isBlank()) {
            if (showToast) {
                ViewUtils.showToast(
                    activity,
                    if (appAliveBeforeFetch) {
                        LocalizedStrings.getString(R.string.ban_status_alive)
                    } else {
                        LocalizedStrings.getString(R.string.ban_status_refresh)
                    }
                )
            }
            return
        }
        val replyText = status.reply
        if (BanActivity.canUpdateUi()) {
            activity.findViewById<TextView>(R.id.ban_reply_text).text =
                replyText
            activity.findViewById<LinearLayout>(R.id.ban_reply_box).visibility = View.VISIBLE
        }
        // A failure to mark the reply as seen is ignored.
        runCatching { RemoteRepository.markAppealSeen() }
    } finally {
        activity.expired = false
        if (!activity.isDestroyed) activity.bindContent()
    }
}
