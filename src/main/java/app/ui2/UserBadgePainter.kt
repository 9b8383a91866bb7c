/*
 * Shows what a name badge stands for when it is tapped: the badge's label (or its level), whether
 * the user is subscribed when that is known, and the user's id when one is given.
 */
package app.ui2

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.NameBadge

object UserBadgePainter {
    /** subscription is null when the caller does not know it; reviewer is empty when unknown. */
    fun showBadgeDetails(context: Context, badge: NameBadge?, subscription: Boolean?, reviewer: String) {
        if (badge == null || !badge.visible()) return
        val lines = ArrayList<String>()
        lines += badge.label?.takeIf { it.isNotBlank() } ?: "${context.getString(R.string.badge)} ${badge.level}"
        when (subscription) {
            true -> lines += context.getString(R.string.profile_subscribed)
            false -> lines += context.getString(R.string.no_active_subscription)
            null -> Unit
        }
        if (reviewer.isNotEmpty()) lines += reviewer
        AlertDialog.Builder(context)
            .setTitle(R.string.badge)
            .setMessage(lines.joinToString("\n"))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
