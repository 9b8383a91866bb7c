/*
 * Reacts to a tap on one progress entry of CarryActivity, with [action] choosing the behaviour.
 * Action 0 opens that entry's episode through ActivityLauncher. Any other value toggles the
 * entry's id in the activity's selectedIds, first turning selection mode on if it is off, and then
 * redraws just that row. It also refreshes the selection title. Both branches share the same
 * toggle-and-find steps.
 */
package app.library.ui

import app.jobs.ActivityLauncher
import com.garvenix.orgs.data.Library
import com.garvenix.orgs.ui.library.CarryActivity

class CarryProgressAction(private val activity: CarryActivity, private val action: Int) : (Library.Progress) -> Unit {
    override fun invoke(progress: Library.Progress) {
        when (action) {
            0 -> {
                ActivityLauncher.openEpisode(activity, progress.id, progress.ep, progress.title, progress.image)
            }
            else -> {
                val itemId = progress.id
                val activity = activity
                // Entries with a blank id are ignored, so they can never be selected.
                if (itemId.isBlank()) return
                if (activity.selectionMode) {
                    val selectedIds = activity.selectedIds
                    val itemAdapter = activity.adapter
                    // add returns false when the id is already present, so this toggles: a second
                    // tap on a selected entry removes it.
                    if (!selectedIds.add(itemId)) {
                        selectedIds.remove(itemId)
                    }
                    // Linear search for the first row whose id matches, ending with -1 when none
                    // does. For example, with ids [a, b, c] and itemId c, i ends at 2; with itemId
                    // d, i ends at -1.
                    val iterator = itemAdapter.items.iterator()
                    var i = 0
                    while (true) {
                        if (!iterator.hasNext()) {
                            i = -1
                            break
                        }
                        if (iterator.next().id == itemId) break
                        i++
                    }
                    val index = if (i >= 0) i else null
                    // Only the matching row is rebound to show its new check state; if the entry
                    // is no longer in items, nothing is redrawn, but the title still updates.
                    if (index != null) {
                        itemAdapter.notifyItemChanged(index)
                    }
                    activity.updateSelectionTitle()
                } else {
                    // Entering selection mode here does not clear selectedIds first, unlike the
                    // toolbar toggle in CarryClickListener.
                    activity.selectionMode = true
                    // changeSelectionMode already rebinds every row, so the single-row notify
                    // below only repeats work for that row.
                    activity.adapter.changeSelectionMode(true)
                    val selectedIds = activity.selectedIds
                    val itemAdapter = activity.adapter
                    if (!selectedIds.add(itemId)) {
                        selectedIds.remove(itemId)
                    }
                    val iterator = itemAdapter.items.iterator()
                    var i = 0
                    while (true) {
                        if (!iterator.hasNext()) {
                            i = -1
                            break
                        }
                        if (iterator.next().id == itemId) break
                        i++
                    }
                    val index = if (i >= 0) i else null
                    if (index != null) {
                        itemAdapter.notifyItemChanged(index)
                    }
                    activity.updateSelectionTitle()
                }
            }
        }
    }
}
