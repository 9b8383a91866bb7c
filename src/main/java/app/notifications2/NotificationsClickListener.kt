/*
 * Dispatches clicks on NotificationsActivity views by type, and any type above 3 opens
 * AccountActivity. Types 2 and 3 act on the adapter's current items. Type 2 only offers a confirm
 * dialog whose OK listener is NotificationDialogClickListener type 0, while type 3 marks
 * everything read, both in SessionStore and in the list.
 */
package app.notifications2

import android.content.Intent
import android.view.View
import app.library.SessionStore
import app.ui2.registry
import app.ui2.runAction
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.account.AccountActivity
import com.garvenix.orgs.ui.notifications.NotificationsActivity
import kotlinx.coroutines.launch

// ============================================
// View.OnClickListener bindings
// ============================================

/**
 * Consolidated view-bound listeners:
 * 0 → Hands an [AdConfig] action to [runAction]
 * 1 → Back button
 * 2 → Clear all notifications
 * 3 → Mark all as read
 * 4 → Open account activity
 */
class NotificationsClickListener(
    val activity: NotificationsActivity,
    val type: Int,
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (type) {
            0 -> {
                val cacheRing = registry
                runAction(NotificationAction(activity, 1))
            }
            1 -> {
                activity.finish()
            }
            2 -> {
                val size = activity.adapter.itemSource.size
                val hasItems = (size != 0)
                // An empty list shows no dialog, so the click does nothing.
                if (hasItems) {
                    val dialog = com.google.android.material.dialog.MaterialAlertDialogBuilder(activity)
                    dialog.setMessage(R.string.text_clear_all_notifications)
                    dialog.setPositiveButton(
                        R.string.text_ok,
                        NotificationDialogClickListener(activity, 0)
                    ).setNegativeButton(R.string.text_cancel, null).show()
                }
            }
            3 -> {
                val mtCoroutine = MarkAllReadAction()
                // Launched without waiting; the local changes below happen immediately.
                activity.coroutineScope.launch(block = mtCoroutine)
                val adapter = activity.adapter
                val currentItems = adapter.itemSource
                val ids = currentItems.map { entry ->
                    val current = entry
                    current.id
                }
                // The SessionStore set is read and saved again for each id, so each new id costs
                // one write, while blank ids and repeats are skipped.
                for (id in ids) {
                    if (!id.isBlank()) {
                        val readIds = SessionStore.getStringSet("notify_read_ids")
                        if (readIds.add(id)) {
                            SessionStore.saveCsvSet("notify_read_ids", readIds)
                        }
                    }
                }
                val mtList = ArrayList<Int>()
                val mtSize = currentItems.size
                // Rows are replaced in place and their positions collected, then notified
                // afterwards; for example, read states [true, false, false] give positions 1 and 2
                // and two notifyItemChanged calls.
                for (itemIndex in 0 until mtSize) {
                    val current = currentItems[itemIndex]
                    if (!current.is_read) {
                        val isReadArg = current.copy(is_read = true)
                        currentItems[itemIndex] = isReadArg
                        mtList.add(itemIndex)
                    }
                }
                for (position in mtList) {
                    adapter.notifyItemChanged(position)
                }
            }
            else -> { // Open AccountActivity
                val mtIntent = Intent(activity, AccountActivity::class.java)
                activity.startActivity(mtIntent)
            }
        }
    }
}
