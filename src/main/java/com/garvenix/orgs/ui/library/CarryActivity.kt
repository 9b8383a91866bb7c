/*
 * Shows the user's recent watch progress in a grid, opens an entry in the player when tapped, and
 * lets the user pick entries to delete or clear all progress. onCreate builds the binding and
 * wires the buttons, and both onResume and swipe-to-refresh reload the list through refreshList,
 * which diffs old and new items into the adapter. Selection state lives in selectionMode and
 * selectedIds, which the adapter callbacks, the action text and the menu all change.
 * updateSelectionTitle is called after each change so the header and the action label match that
 * state.
 */
package com.garvenix.orgs.ui.library

import app.library.ui.ProgressAdapter
import app.library.ui.CarryCallback
import app.library.ui.CarryProgressAction
import app.library.ui.CarryActivityAction
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.jobs.BaseActivity
import android.view.View
import androidx.viewbinding.ViewBindings
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.garvenix.orgs.R
import com.garvenix.orgs.data.Library.Progress
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView
import app.databinding.CarryBinding
import androidx.recyclerview.widget.DiffUtil
import app.ui2.ItemDiffCallback
import app.library.LibraryStorage
import app.artwork.ViewUtils
import app.jobs.ActivityLauncher

class CarryActivity : BaseActivity() {

    private lateinit var binding: CarryBinding
    /**
     * The adapter takes three callbacks: one opens the episode, one toggles selection, turning
     * selection mode on first, and one holds this screen, whose selectedIds the rows read.
     */
    val adapter = ProgressAdapter(
        CarryProgressAction(this, 0), CarryProgressAction(this, 1), CarryCallback(this)
    )

    var selectionMode = false
    /**
     * Holds the ids of selected Progress entries; it is pushed to the adapter after each change
     * and trimmed in refreshList to ids that still exist.
     */
    val selectedIds = mutableSetOf<String>()

    /** What CarryActivityAction's kinds other than 0 hand back; nothing in this screen sets it. */
    @JvmField var suppliedValue: Any? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.activity_carry, null, false)
        // Binds the views by hand; the last id tried is the one reported when a view is missing
        var missingId = 0
        // Each lookup sets missingId before it runs, and the first null makes run return null. The
        // elvis then throws with that id, so a layout without empty_icon reports the resource name
        // of empty_icon.
        binding = run {
            missingId = R.id.back_button
            val backButton = ViewBindings.findChildViewById<ImageView>(view, missingId) ?: return@run null
            missingId = R.id.menu_button
            val menuButton = ViewBindings.findChildViewById<ImageView>(view, missingId) ?: return@run null
            missingId = R.id.action_text
            val actionText = ViewBindings.findChildViewById<TextView>(view, missingId) ?: return@run null
            missingId = R.id.recycler_view
            val recyclerView = ViewBindings.findChildViewById<FocusSafeRecyclerView>(view, missingId) ?: return@run null
            missingId = R.id.empty_state
            val emptyState = ViewBindings.findChildViewById<LinearLayout>(view, missingId) ?: return@run null
            missingId = R.id.empty_icon
            val emptyIcon = ViewBindings.findChildViewById<ImageView>(view, missingId) ?: return@run null
            missingId = R.id.empty_title
            val emptyTitle = ViewBindings.findChildViewById<TextView>(view, missingId) ?: return@run null
            missingId = R.id.empty_subtitle
            val emptySubtitle = ViewBindings.findChildViewById<TextView>(view, missingId) ?: return@run null
            missingId = R.id.selection_title
            val selectionTitle = ViewBindings.findChildViewById<TextView>(view, missingId) ?: return@run null
            CarryBinding(
                view as LinearLayout, backButton, menuButton, actionText, recyclerView,
                emptyState, emptyIcon, emptyTitle, emptySubtitle, selectionTitle
            )
        } ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
        setContentView(binding.root)

        // Swipe-to-refresh reloads the list; refreshList turns the spinner off when it finishes.
        ViewUtils.attachSwipeRefresh(this, CarryActivityAction(this, 0)::invoke)

        binding.emptyIcon.setImageResource(R.drawable.ic_carry)
        binding.emptyTitle.setText(R.string.carry_empty)
        binding.emptySubtitle.setText(R.string.carry_empty_subtitle)
        binding.backButton.setOnClickListener { onBackPressed() }
        binding.actionText.setOnClickListener { onActionClick() }
        binding.menuButton.setOnClickListener { showMenu() }

        val columns = ViewUtils.gridColumns(this)
        binding.recyclerView.layoutManager = GridLayoutManager(this, columns)
        binding.recyclerView.adapter = adapter
        // setHasFixedSize tells RecyclerView that adapter changes never change the size of the
        // view itself.
        binding.recyclerView.setHasFixedSize(true)
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume picks up progress that changed while another screen, such as
        // the player, was in front.
        refreshList()
    }

    /**
     * The title opens at this entry's episode, as CarryProgressAction's kind 0 opens it.
     */
    private fun openEpisode(item: Progress) {
        ActivityLauncher.openEpisode(this, item.id, item.ep, item.title, item.image)
    }

    /**
     * In selection mode this callback toggles the item; otherwise it offers a one-entry dialog
     * that starts selection from the item.
     */
    private fun showCarryOptions(item: Progress) {
        if (selectionMode) {
            toggleItemSelection(item)
        } else {
            showOptionsDialog(listOf(
                "Enter Selection Mode" to { enterSelectionMode(item) }
            ))
        }
    }

    /**
     * On first entry it clears any old selection, switches the adapter, then adds the item. If
     * selection mode is already on, it only toggles the item.
     */
    private fun enterSelectionMode(item: Progress) {
        if (!selectionMode) {
            selectionMode = true
            selectedIds.clear()
            adapter.changeSelectionMode(true)
            selectedIds.add(item.id)
            updateSelectionTitle()
            adapter.notifyItemRangeChanged(0, adapter.itemCount)
        } else toggleItemSelection(item)
    }

    private fun toggleItemSelection(item: Progress) {
        // Toggles membership, then gives the adapter the same set and refreshes the count.
        if (item.id in selectedIds) selectedIds.remove(item.id) else selectedIds.add(item.id)
        adapter.notifyItemRangeChanged(0, adapter.itemCount)
        updateSelectionTitle()
    }

    /**
     * The action text acts as a delete button in selection mode and opens the menu otherwise.
     */
    private fun onActionClick() { if (selectionMode) deleteSelected() else showMenu() }

    /**
     * "Select" enters selection mode with nothing chosen. Clearing all progress asks for
     * confirmation first and reloads the list afterwards.
     */
    private fun showMenu() {
        showOptionsDialog(listOf(
            "Select" to { enterSelectionMode() },
            "Clear All Progress" to { showConfirmDialog("Clear All Progress", "Delete all watch progress?") { LibraryStorage.clearAllProgress(); refreshList() } }
        ))
    }

    /**
     * Dialog rows are the pair labels in order, and the tapped index runs the matching action.
     */
    private fun showOptionsDialog(options: List<Pair<String, () -> Unit>>) {
        MaterialAlertDialogBuilder(this)
            .setItems(options.map { it.first }.toTypedArray()) { _, which -> options[which].second() }
            .show()
    }

    /**
     * Only the positive button runs onConfirm; cancel just closes the dialog.
     */
    private fun showConfirmDialog(title: String, message: String, onConfirm: () -> Unit) {
        MaterialAlertDialogBuilder(this)
            .setTitle(title).setMessage(message)
            .setPositiveButton(R.string.done) { _, _ -> onConfirm() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Unlike the overload that takes an item, this starts selection with an empty set.
     */
    private fun enterSelectionMode() {
        selectionMode = true; selectedIds.clear()
        adapter.changeSelectionMode(true); updateSelectionTitle()
    }

    fun exitSelectionMode() {
        selectionMode = false; selectedIds.clear()
        adapter.changeSelectionMode(false); updateSelectionTitle()
    }

    /**
     * In selection mode the header shows the count, so 3 selected entries give selection_title
     * formatted with 3, and the action reads carry_delete.
     */
    fun updateSelectionTitle() {
        if (selectionMode) {
            binding.selectionTitle.text = getString(R.string.selection_title, selectedIds.size)
            binding.actionText.setText(R.string.carry_delete)
        } else {
            binding.selectionTitle.setText(R.string.carry)
            binding.actionText.setText(R.string.action_menu)
        }
    }

    /**
     * Each selected id is deleted at once, with no confirmation step. exitSelectionMode clears the
     * set only after the loop, then the list reloads.
     */
    private fun deleteSelected() {
        selectedIds.forEach { LibraryStorage.deleteProgress(it) }
        exitSelectionMode()
        refreshList()
    }

    fun refreshList() {
        val newItems = LibraryStorage.getRecentProgress()
        adapter.changeSelectionMode(selectionMode)
        // The old list is copied before the items are replaced, so the diff compares two separate
        // snapshots. Its result then sends only the changed positions to the adapter.
        val oldList = adapter.items.toList()
        adapter.items.clear()
        adapter.items.addAll(newItems)
        val newList = adapter.items.toList()
        val diff = DiffUtil.calculateDiff(ItemDiffCallback(oldList, newList, 0), false)
        diff.dispatchUpdatesTo(adapter)

        // Drops selected ids whose entries are gone, so a later delete never targets stale ids.
        selectedIds.retainAll(newItems.map { it.id }.toSet())

        val isEmpty = newItems.isEmpty()
        // An empty list can hold no selection, so selection mode ends.
        if (isEmpty && selectionMode) exitSelectionMode()
        ViewUtils.setVisible(binding.recyclerView, !isEmpty)
        ViewUtils.setVisible(binding.emptyState, isEmpty)
        // The menu stays hidden only while the list is empty outside selection mode
        ViewUtils.setVisible(binding.menuButton, !(isEmpty && !selectionMode))
        // Its word stands under it in one wrapper, which shows and hides with it.
        (binding.menuButton.parent as View).visibility = binding.menuButton.visibility
        updateSelectionTitle()
        // The swipe layout is looked up under the content view; if it is absent, the safe calls do
        // nothing.
        val content = findViewById<ViewGroup>(android.R.id.content)
        content?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = false
    }
}
