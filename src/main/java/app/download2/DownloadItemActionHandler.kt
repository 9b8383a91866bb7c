/*
 * One callback for the downloads screen's item taps, menus and sheet choices, with its behaviour
 * chosen by the action code given at construction. Codes 0 to 2 pass a DownloadItem to the
 * fragment. Code 3 builds the per-item sheet, whose choice goes to DownloadItemMenuCallback. Code
 * 4 handles the key chosen in the sheet from DownloadActionListener, and any other code handles a
 * DownloadListEntry from the list. Confirmations use the fragment's dialog with
 * DownloadsFragmentCallback codes 3 and 4.
 */
package app.download2

import androidx.appcompat.app.AppCompatActivity
import app.download.DownloadItem
import app.download.formatSize
import app.settings.SettingsDialogs
import com.garvenix.orgs.R

/**
 * Implements (Any?) -> Unit so it can be passed wherever a plain function is expected. An argument
 * of the wrong type for the action fails the cast with a ClassCastException.
 */
class DownloadItemActionHandler(private val fragment: DownloadsFragment, private val action: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (action) {
            0 -> fragment.openItem(value as DownloadItem)
            1 -> fragment.toggleItemState(value as DownloadItem)
            2 -> fragment.toggleItemSelection(value as DownloadItem)
            3 -> {
                val item = value as DownloadItem
                val options = ArrayList<Action>()
                options.add(Action("open", fragment.getString(R.string.download_item_action_handler_open), false))
                // Toggle appears only for unfinished items, labelled by whether the item is
                // running. Retry needs status 3; location needs status 2 with export "ready";
                // gallery needs status 2 with export neither "ready" nor "pending". Example:
                // status 2 with "pending" gets neither location nor gallery. Open comes first, and
                // delete comes last.
                if (!item.isComplete()) {
                    options.add(Action("toggle", fragment.getString(if (item.isActive()) R.string.download_item_action_handler_toggle else R.string.download_item_action_handler_toggle_2), false))
                }
                if (item.stateCode == 3) {
                    options.add(Action("retry", fragment.getString(R.string.download_item_action_handler_retry), false))
                }
                if (item.stateCode == 2 && item.exportStatus == "ready") {
                    options.add(Action("location", fragment.getString(R.string.download_item_action_handler_location), false))
                }
                if (item.stateCode == 2 && !setOf("ready", "pending").contains(item.exportStatus)) {
                    options.add(Action("gallery", fragment.getString(R.string.download_item_action_handler_gallery), false))
                }
                options.add(Action("delete", fragment.getString(R.string.confirm_text), true))
                fragment.showActionSheet(item.title, "", options, DownloadItemMenuCallback(fragment, item, 0))
            }
            4 -> {
                // Unknown keys do nothing.
                when (value as String) {
                    "clean" -> {
                        val title = fragment.getString(2131886482)
                        val message = fragment.getString(2131886483)
                        val confirm = fragment.getString(2131886482)
                        fragment.showConfirmDialog(title, message, confirm, DownloadsFragmentCallback(fragment, 3))
                    }
                    "clear" -> {
                        val size = fragment.totalSizeBytes
                        // When totalSizeBytes is null, a message without a size is used instead of
                        // the formatted one.
                        val message = if (size != null) {
                            fragment.getString(2131886486, formatSize(size))
                        } else {
                            fragment.getString(2131886487)
                        }
                        val title = fragment.getString(2131886488)
                        val confirm = fragment.getString(2131886485)
                        fragment.showConfirmDialog(title, message, confirm, DownloadsFragmentCallback(fragment, 4))
                    }
                    "location" -> {
                        val activity = fragment.activity as? AppCompatActivity
                        if (activity != null) {
                            SettingsDialogs.showDownloadLocation(activity)
                        }
                    }
                }
            }
            else -> {
                // Grouped and ungrouped item entries both open their item, and only header entries
                // change the list.
                when (val entry = value as DownloadListEntry) {
                    is GroupHeaderEntry -> {
                        // Expand or collapse the group
                        val groups = fragment.collapsedGroups
                        // collapsedGroups holds the keys of collapsed groups, so toggling
                        // membership flips the group's state, and the list is rebuilt to show it.
                        if (groups.contains(entry.groupKey)) {
                            groups.remove(entry.groupKey)
                        } else {
                            groups.add(entry.groupKey)
                        }
                        fragment.refreshList()
                    }
                    is ItemEntry -> fragment.openItem(entry.item)
                    is GroupedItemEntry -> fragment.openItem(entry.item)
                }
            }
        }
    }
}
