/*
 * Lists saved library items and lets the user open one in the player, view its info, delete it, or
 * select several for bulk deletion. onCreate binds the views, creates LibraryAdapter with open,
 * info and selection-change callbacks, builds a selection bar in code and registers a listener
 * with HistorySync, which onDestroy removes. refreshList reloads the items from
 * LibraryStorage.syncSavedItems and diffs them into the adapter. It then trims the selection and
 * updates the count, the empty state and the selection bar. The adapter holds the selection
 * itself; this activity reads adapter.selectionMode and adapter.selectedIds, and learns of changes
 * through updateSelectionBar.
 */
package com.garvenix.orgs.ui.library

import app.library.ui.LibraryAdapter
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.jobs.BaseActivity
import app.databinding.HistoryBinding
import app.extractor.ClientFactory
import com.google.android.gms.internal.ads.Am
import androidx.viewbinding.ViewBindings
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.garvenix.orgs.R
import com.garvenix.orgs.data.Library.Item
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import app.ui2.ItemDiffCallback
import app.ui2.SpacingDecoration
import app.data.BottomSheetManager
import app.library.HistorySync
import app.library.LibraryStorage
import sync.SyncListener
import app.artwork.ViewUtils
import app.jobs.ActivityLauncher

class HistoryActivity : BaseActivity() {

    private lateinit var binding: HistoryBinding
    lateinit var adapter: LibraryAdapter
    private val bottomSheetManager = BottomSheetManager(10, allowSeveral = false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.activity_history, null, false)
        // Binds the views by hand; the last id tried is the one reported when a view is missing
        var missingId = 0
        // This uses the same lookup pattern as before. empty_title, empty_subtitle and
        // selection_title are only checked for presence and not kept in the binding, but a layout
        // without them still fails here.
        binding = run {
            missingId = R.id.back_button
            val backButton = ViewBindings.findChildViewById<ImageView>(view, missingId) ?: return@run null
            missingId = R.id.menu_button
            val actionButton = ViewBindings.findChildViewById<ImageView>(view, missingId) ?: return@run null
            missingId = R.id.count_text
            val countText = ViewBindings.findChildViewById<TextView>(view, missingId) ?: return@run null
            missingId = R.id.history_recycler
            val recyclerView = ViewBindings.findChildViewById<FocusSafeRecyclerView>(view, missingId) ?: return@run null
            missingId = R.id.empty_state
            val emptyState = ViewBindings.findChildViewById<LinearLayout>(view, missingId) ?: return@run null
            missingId = R.id.empty_title
            ViewBindings.findChildViewById<TextView>(view, missingId) ?: return@run null
            missingId = R.id.empty_subtitle
            ViewBindings.findChildViewById<TextView>(view, missingId) ?: return@run null
            missingId = R.id.selection_title
            ViewBindings.findChildViewById<TextView>(view, missingId) ?: return@run null
            HistoryBinding(view as LinearLayout, backButton, actionButton, countText, recyclerView, emptyState)
        } ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
        setContentView(binding.root)

        ViewUtils.attachSwipeRefresh(this) { refreshList() }

        // onAction opens the item info dialog, and onSelectionChanged keeps the bar in step with
        // the adapter.
        adapter = LibraryAdapter(onOpen = { openInPlayer(it) }, onAction = { showItemInfo(it) }, onSelectionChanged = { updateSelectionBar() })

        binding.recyclerView.run {
            layoutManager = LinearLayoutManager(context)
            // The spacing is added only when no decoration exists, so it is never added twice to
            // the same view.
            if (itemDecorationCount == 0) addItemDecoration(SpacingDecoration())
            adapter = this@HistoryActivity.adapter
        }

        binding.backButton.setOnClickListener { onBackPressed() }
        binding.actionButton.setOnClickListener { toggleSelectionMode() }

        // The bar is built before the sync listener is added, so a refresh triggered by sync finds
        // selection and deleteSelected already set.
        setupSelectionBar()
        // The listener is removed in onDestroy, so sync updates stop reaching this activity once
        // it is gone.
        HistorySync.listeners.add(syncCallback)
        fallbackAction = ClientFactory(14)
    }

    override fun onDestroy() {
        // Removal has to pass the same syncCallback instance that onCreate added.
        HistorySync.listeners.remove(syncCallback)
        extraCallback?.let { HistorySync.listeners.remove(it.P as SyncListener) }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        refreshList()
        // A sync is scheduled after the local reload, and its updates come back through
        // syncCallback.
        HistorySync.scheduleSync()
    }

    // Registered with HistorySync so that sync updates refresh the list
    private val syncCallback: () -> Unit = { runOnUiThread { refreshList() } }

    var extraCallback: Am? = null

    /**
     * Builds a two-row bar in code and inserts it as the root's second child, at index 1. The
     * first row holds the select-all and clear-library buttons and is always shown; the second row
     * stays hidden until selection mode.
     */
    private fun setupSelectionBar() {
        val container = binding.root as LinearLayout

        val barLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(ViewUtils.dpToPx(this@HistoryActivity, 12f), 0, ViewUtils.dpToPx(this@HistoryActivity, 12f), ViewUtils.dpToPx(this@HistoryActivity, 6f))
        }

        val actionLayout = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        // Select all goes through HistorySync, which passes its result to adapter.selectAll.
        val selectAllButton = createActionButton(getString(R.string.select_all)) { HistorySync.selectAllLibraryItems(adapter) { adapter.selectAll(it) } }
        // A width of 0 with weight 1 makes the buttons in a row share the width equally.
        actionLayout.addView(selectAllButton, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val clearLibraryButton = createActionButton(getString(R.string.clear_library)) { showClearLibraryDialog() }
        actionLayout.addView(clearLibraryButton, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        barLayout.addView(actionLayout)

        selection = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; visibility = View.GONE }
        selection.addView(createActionButton(getString(R.string.done)) { adapter.exitSelectionMode() }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // The label starts with a count of 0; updateSelectionBar rewrites it with the real count.
        deleteSelected = createActionButton(getString(R.string.delete_selected, 0)) { deleteSelected() }
        selection.addView(deleteSelected, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        barLayout.addView(selection)

        container.addView(barLayout, 1)
    }

    /**
     * Set only in setupSelectionBar, which is why updateSelectionBar checks whether they are
     * initialized.
     */
    private lateinit var selection: LinearLayout
    private lateinit var deleteSelected: TextView

    /**
     * Builds a text button at least 48dp tall that can take focus, so it can be reached without
     * touch.
     */
    private fun createActionButton(text: String, action: () -> Unit) = TextView(this).apply {
        this.text = text; textSize = 12f; minimumHeight = ViewUtils.dpToPx(this@HistoryActivity, 48f); gravity = Gravity.CENTER
        setPadding(ViewUtils.dpToPx(this@HistoryActivity, 8f), 0, ViewUtils.dpToPx(this@HistoryActivity, 8f), 0)
        setTextColor(ContextCompat.getColor(this@HistoryActivity, R.color.selection_action_text)); isFocusable = true
        setOnClickListener { action() }
    }

    /**
     * Clearing runs through HistorySync.clearLibrary, which is given refreshList as its completion
     * action.
     */
    private fun showClearLibraryDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.clear_library)
            .setMessage(R.string.clear_library_confirm)
            .setPositiveButton(R.string.done) { _, _ -> HistorySync.clearLibrary { refreshList() } }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Only the adapter's mode changes here; the bar follows through the onSelectionChanged
     * callback.
     */
    private fun toggleSelectionMode() {
        if (!adapter.selectionMode) adapter.enterSelectionMode() else adapter.exitSelectionMode()
    }

    fun updateSelectionBar() {
        // The adapter may report selection changes before the bar has been built
        if (!::selection.isInitialized) return
        // With 2 selected, the label is delete_selected formatted with 2, and the button is
        // enabled at full alpha. With 0 selected, it is disabled and drawn at half alpha.
        selection.visibility = if (adapter.selectionMode) View.VISIBLE else View.GONE
        deleteSelected.text = getString(R.string.delete_selected, adapter.selectedIds.size)
        deleteSelected.isEnabled = adapter.selectedIds.isNotEmpty()
        deleteSelected.alpha = if (deleteSelected.isEnabled) 1f else 0.5f
    }

    private fun deleteSelected() {
        val count = adapter.selectedIds.size
        // The count is read once when the dialog opens and is used in both title and message. On
        // confirm, the lambda given to adapter.removeSelected deletes an item from storage and
        // reloads the list.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.delete_selected, count))
            .setMessage(getString(R.string.delete_selected_confirm, count))
            .setPositiveButton(R.string.done) { _, _ -> adapter.removeSelected { LibraryStorage.deleteItem(it); refreshList() } }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * The item opens on its detail screen, as HistoryItemAction's kind 0 opens it.
     */
    private fun openInPlayer(item: Item) {
        ActivityLauncher.navigateToMediaDetail(this, item.toPoster())
    }

    /**
     * The dialog shows the item's name. Its delete button opens a second confirmation that names
     * the item, and only that confirmation deletes and reloads.
     */
    private fun showItemInfo(item: Item) {
        val view = layoutInflater.inflate(R.layout.dialog_item_info, null)
        view.findViewById<TextView>(R.id.item_name)!!.text = item.title
        MaterialAlertDialogBuilder(this)
            .setPositiveButton(R.string.done, null)
            .setNegativeButton(R.string.delete) { _, _ ->
                AlertDialog.Builder(this)
                    .setTitle(R.string.delete)
                    .setMessage(getString(R.string.item_delete_confirm, item.title))
                    .setPositiveButton(R.string.done) { _, _ -> LibraryStorage.deleteItem(item); refreshList() }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            }
            .setView(view)
            .show()
    }

    fun refreshList() {
        val newItems = LibraryStorage.syncSavedItems()
        val oldList = adapter.items.toList()
        adapter.items.clear()
        adapter.items.addAll(newItems)
        // The selection is trimmed to ids still present before the adapter is notified of the
        // diff.
        adapter.selectedIds.retainAll(newItems.map { it.id }.toSet())
        val newList = adapter.items.toList()
        val diff = DiffUtil.calculateDiff(ItemDiffCallback(oldList, newList, 0), false)
        diff.dispatchUpdatesTo(adapter)

        val isEmpty = newItems.isEmpty()
        ViewUtils.setVisible(binding.recyclerView, !isEmpty)
        ViewUtils.setVisible(binding.emptyState, isEmpty)

        binding.countText.visibility = if (isEmpty) View.GONE else View.VISIBLE
        // Exactly one item uses the singular string and every other count uses the plural, so 5
        // items give item_count_many with 5. Zero also takes the plural, but the view is hidden
        // then.
        binding.countText.text = getString(if (newItems.size == 1) R.string.item_count_one else R.string.item_count_many, newItems.size)
        val content = findViewById<ViewGroup>(android.R.id.content)
        content?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = false
        // This runs last, so the delete button reflects the trimmed selection.
        updateSelectionBar()
    }
}
