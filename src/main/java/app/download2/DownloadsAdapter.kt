/*
 * Feeds a list of download rows to a list view: single movies, collapsible groups and episode
 * rows. The items list fixes both row order and row kind. e maps each kind to a view-type code, m
 * inflates a holder for that code, and l casts the row back and binds it, with movie and episode
 * rows sharing bindItem. Selection lives in selectedIds, and group rows derive their check state
 * from the ids idResolver returns for the group key. toggleSelection updates the set, refreshes
 * the affected rows through f and then calls onSelectionChanged.
 */
package app.download2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.artwork.MediaUtils
import app.artwork.ViewUtils
import app.comments.CommentClickHandler
import app.databinding.ActionPanelBinding
import app.diagnostics.DispatchLambda
import app.download.ChannelCopier
import app.download.DownloadItem
import app.panel.ActionDispatcher
import app.ui2.LongClickAction
import app.databinding.DownloadGroupBinding
import com.garvenix.orgs.R
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import com.google.android.material.button.MaterialButton
import com.google.android.material.imageview.ShapeableImageView

class DownloadsAdapter(
    @JvmField
    val primaryListener: (DownloadItem) -> Unit,
    @JvmField
    val secondaryListener: (DownloadItem) -> Unit,
    @JvmField
    val tertiaryListener: (DownloadItem) -> Unit,
    @JvmField
    val quaternaryListener: (DownloadItem) -> Unit,
    @JvmField
    val quinaryListener: (DownloadItem) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * When true, rows show their check mark and hide their button panel; bindItem and the group
     * branch of l read it on every bind, so a change only shows once rows are rebound.
     */
    @JvmField
    var selectMode: Boolean = false
    @JvmField
    var onItemClick: ((String, Any) -> Unit)? = null
    // The group row's check (ToggleClickListener2): DownloadsFragment sets DispatchLambda's group
    // selection (key, ids, selected).
    @JvmField
    var groupToggle: DispatchLambda? = null
    /**
     * Maps a group key to download ids; it is consulted both for a group's check state and for
     * deciding which groups applySelection refreshes.
     */
    var idResolver: ((String) -> List<Int>)? = null
    /**
     * Invoked with no arguments at the end of every toggleSelection.
     */
    var onSelectionChanged: (() -> Unit)? = null
    /**
     * Rows in display order; the positions passed to c, e and l index straight into this list.
     */
    val items = ArrayList<Item>()
    var payload: List<DownloadsRowSnapshot> = emptyList()
    val lock = Any()
    @JvmField
    val selectedIds = HashSet<Int>()
    // Called by DownloadActionListener (the selection-mode button, select all).
    var selectionMode: Boolean
        get() = selectMode
        set(value) { selectMode = value }
    val selectedItems: HashSet<Int> get() = selectedIds
    fun selectableItems(): List<Int> = getSelectedIds()

    /**
     * Fills one movie or episode row from a download. isEpisode only changes which title is
     * chosen, and every other field is derived afresh from the item's state, status and byte
     * counts. All listeners are replaced on each call, so a recycled row never keeps the previous
     * item's handlers.
     */
    private fun bindItem(owner: DownloadsAdapter, items: ItemViews, item: DownloadItem, entry: Item, isEpisode: Boolean) {
        val context = items.root.context
        MediaUtils.loadThumbnail(
            items.poster, item.thumbnailUrl
        )
        val titleText = items.title
        // Episodes prefer sourcePath and fall back to sourceName when the path is null or blank;
        // movies always use sourceName.
        val titleValue = item.sourcePath?.takeIf { isEpisode && !it.isBlank() } ?: item.sourceName
        titleText.text = titleValue
        // Joins a byte figure, the genre and the size label with a middle dot, dropping blank
        // parts. With a blank genre and label, only the formatted figure remains and no separator
        // appears. For an item outside state 2 with totalBytes 0 and some downloadedBytes, the
        // third branch formats downloadedBytes; if both counts are 0 the figure is empty. When
        // paused, startedAt is formatted instead in every branch.
        items.meta.text = listOf(
            when {
                item.state == 2 -> ChannelCopier.formatBytes(
                    if (item.paused) item.startedAt
                    else if (item.totalBytes > 0L) item.totalBytes else item.downloadedBytes
                )
                item.totalBytes > 0L -> ChannelCopier.formatBytes(
                    if (item.paused) item.startedAt
                    else if (item.totalBytes > 0L) item.totalBytes else item.downloadedBytes
                )
                item.downloadedBytes > 0L -> ChannelCopier.formatBytes(
                    if (item.paused) item.startedAt else item.downloadedBytes
                )
                else -> ""
            },
            item.genre,
            item.getSizeLabel()
        ).filterNot { it.isBlank() }.joinToString(" · ")
        items.quality.text = item.genre
        ViewUtils.setVisible(items.quality, !item.genre.isBlank())
        // Branches are tried in order, so a "pending" status outranks finished, and finished
        // outranks the state code. Within state 0, zero downloaded bytes reads as queued; bytes
        // with a known total show a percentage such as 42%; bytes with no total read as preparing.
        items.status.text = when {
            item.status == "pending" -> context.getString(if (item.isComplete()) R.string.download_status_pending_complete else R.string.download_status_pending_progress)
            item.finished -> context.getString(R.string.download_status_exists)
            item.state == 2 -> context.getString(if (item.status == "ready") R.string.download_status_complete else R.string.download_status_cancelled)
            item.state == 0 -> when {
                item.downloadedBytes == 0L -> context.getString(R.string.download_status_queued)
                item.totalBytes > 0L -> "${item.getProgressPercent()}%"
                else -> context.getString(R.string.download_status_preparing)
            }
            item.state == 3 -> context.getString(R.string.download_status_error)
            item.state == 1 -> context.getString(R.string.download_status_paused)
            else -> context.getString(R.string.download_state_pending)
        }
        // State 2 with a ready status gets the ready color, state 2 with any status other than
        // ready or pending gets DownloadError.ERROR, state 3 gets the error color, and everything
        // else, including pending, is muted.
        items.status.setTextColor(
            when {
                item.state == 2 && item.status != "ready" && item.status != "pending" -> DownloadError.ERROR
                item.state == 2 && item.status == "ready" -> ContextCompat.getColor(
                    context, R.color.status_ready
                )
                item.state == 3 -> ContextCompat.getColor(
                    context, R.color.status_error
                )
                else -> ContextCompat.getColor(context, R.color.panel_text_muted)
            }
        )
        // The bar has no value while pending, or while state 0 has no bytes yet, since no
        // percentage means anything then.
        items.progress.isIndeterminate = (item.status == "pending"
            || (item.state == 0 && item.downloadedBytes == 0L))
        items.progress.progress = item.getProgressPercent()
        // Only state 2 hides the bar, and even then not while pending.
        ViewUtils.setVisible(items.progress, item.state != 2 || item.status == "pending")
        val complete = item.isComplete()
        // An idle, incomplete item offers resume with the play icon. Otherwise the close icon
        // shows, labelled done when complete and cancel when not.
        val paused = item.isIdle() && !complete
        items.action.setIconResource(if (paused) R.drawable.ic_play_circle_circlepxs else R.drawable.ic_close_circle_outlineulep)
        items.action.setText(if (paused) R.string.download_action_resume else if (complete) R.string.download_action_done else R.string.download_action_cancel)
        // Mirrors the visible label so accessibility services announce the same word.
        items.action.contentDescription = items.action.text
        // The location button appears only in state 2 and reads play when the status is ready. It
        // is disabled together with delete while pending.
        items.location.setText(if (item.status == "ready") R.string.download_action_play else R.string.download_action_location)
        ViewUtils.setVisible(items.location, item.state == 2)
        items.location.isEnabled = item.status != "pending"
        items.delete.isEnabled = item.status != "pending"
        // In select mode the button panel hides, and the check mark shows, takes focus and is
        // announced as selected or not.
        ViewUtils.setVisible(items.buttons, !owner.selectMode)
        val itemId = item.id
        items.check.visibility = if (owner.selectMode) View.VISIBLE else View.GONE
        items.check.isSelected = itemId in owner.selectedIds
        items.check.isFocusable = owner.selectMode
        items.check.contentDescription = items.check.context.getString(if (items.check.isSelected) R.string.download_item_selected else R.string.download_item_not_selected)
        // Each listener gets the owner and the item plus a distinct code: 0 for check, 1 for
        // action, 2 for location, 3 for delete; the root gets 6 for click and 1 for long click.
        items.check.setOnClickListener(ClickListener(owner, item, 0))
        items.root.setOnClickListener(CommentClickHandler(owner, item, entry, 6))
        items.root.setOnLongClickListener(LongClickAction(owner, item, 1))
        items.action.setOnClickListener(ClickListener(owner, item, 1))
        items.location.setOnClickListener(ClickListener(owner, item, 2))
        items.delete.setOnClickListener(ClickListener(owner, item, 3))
    }
    
    override fun getItemCount(): Int = items.size
    
    /**
     * These codes must match the branches of m and the holder checks in l: 0 for movie, 1 for
     * group, 2 for episode.
     */
    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is Movie -> 0
        is Group -> 1
        is EpisodeItem -> 2
    }
    
    /**
     * Dispatches on holder type and casts the row to the kind that holder was created for; if e
     * and m ever disagree, the cast throws ClassCastException.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        if (holder is SecondaryItemHolder) {
            val entry = item as Movie
            val download = entry.item
            bindItem(holder.owner, holder.views, download, entry, false)
        } else if (holder is ButtonHolder) {
            val entry = item as Group
            val items = holder.binding
            val context = (items.root as LinearLayout).context
            MediaUtils.loadThumbnail(items.poster as ShapeableImageView, entry.poster)
            (items.title as TextView).text = entry.title
            (items.count as TextView).text = when (entry.count) {
                1 -> context.getString(R.string.download_item_one)
                else -> context.getString(R.string.download_items, entry.count)
            }
            (items.arrow as ImageView).rotation = if (entry.expanded) 180f else 0f
            val owner = holder.owner
            // Without an idResolver the group resolves to no ids and is never shown as checked.
            val ids = owner.idResolver?.invoke(entry.key) ?: emptyList()
            // Needs a non-empty id list wholly contained in selectedIds; a single unselected
            // member leaves the group unchecked.
            val checked = ids.isNotEmpty() && owner.selectedIds.containsAll(ids)
            val check = items.check as ImageView
            check.visibility = if (owner.selectMode) View.VISIBLE else View.GONE
            check.isSelected = checked
            check.isFocusable = owner.selectMode
            check.contentDescription = context.getString(if (checked) R.string.download_group_selected else R.string.download_group_not_selected)
            // The check and the whole row both get the resolved ids and the checked value as
            // computed at bind time, told apart by codes 0 and 1.
            check.setOnClickListener(ToggleClickListener2(owner, entry, ids, checked, 0))
            (items.root as LinearLayout).setOnClickListener(ToggleClickListener2(owner, entry, ids, checked, 1))
        } else if (holder is ItemHolder) {
            val entry = item as EpisodeItem
            val download = entry.item
            bindItem(holder.owner, holder.views, download, entry, true)
        }
    }
    
    /**
     * Builds a holder for the view type from e. Type 0 and every other value build the same
     * twelve-view ActionPanelBinding from different layouts, wrapped in SecondaryItemHolder and
     * ItemHolder respectively; type 1 builds a six-view ChannelBinding for ButtonHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            0 -> {
                // Each lookup throws if the inflated layout lacks that id, so a layout mismatch
                // fails when the holder is created rather than later at bind.
                val view = inflater.inflate(2131558523, parent, false)
                val button = findRequired<MaterialButton>(view, 2131362340)
                val layout = findRequired<LinearLayout>(view, 2131362344)
                val image = findRequired<ImageView>(view, 2131362345)
                val button1 = findRequired<MaterialButton>(view, 2131362351)
                val button2 = findRequired<MaterialButton>(view, 2131362356)
                val text = findRequired<TextView>(view, 2131362357)
                val poster = findRequired<ShapeableImageView>(view, 2131362360)
                val bar = findRequired<ProgressBar>(view, 2131362362)
                val text1 = findRequired<TextView>(view, 2131362363)
                val text2 = findRequired<TextView>(view, 2131362365)
                val text3 = findRequired<TextView>(view, 2131362369)
                SecondaryItemHolder(
                    this,
                    ActionPanelBinding(
                        view as LinearLayout, button, layout, image, button1, button2,
                        text, poster, bar, text1, text2, text3
                    )
                )
            }
            1 -> {
                val view = inflater.inflate(2131558522, parent, false)
                val check = findRequired<ImageView>(view, 2131362345)
                val arrow = findRequired<ImageView>(view, 2131362346)
                val count = findRequired<TextView>(view, 2131362350)
                val poster = findRequired<ShapeableImageView>(view, 2131362360)
                val title = findRequired<TextView>(view, 2131362369)
                ButtonHolder(this, DownloadGroupBinding(view as LinearLayout, check, arrow, count, poster, title))
            }
            else -> {
                val view = inflater.inflate(2131558521, parent, false)
                val button = findRequired<MaterialButton>(view, 2131362340)
                val layout = findRequired<LinearLayout>(view, 2131362344)
                val image = findRequired<ImageView>(view, 2131362345)
                val button1 = findRequired<MaterialButton>(view, 2131362351)
                val button2 = findRequired<MaterialButton>(view, 2131362356)
                val text = findRequired<TextView>(view, 2131362357)
                val poster = findRequired<ShapeableImageView>(view, 2131362360)
                val bar = findRequired<ProgressBar>(view, 2131362362)
                val text1 = findRequired<TextView>(view, 2131362363)
                val text2 = findRequired<TextView>(view, 2131362365)
                val text3 = findRequired<TextView>(view, 2131362369)
                ItemHolder(
                    this,
                    ActionPanelBinding(
                        view as LinearLayout, button, layout, image, button1, button2,
                        text, poster, bar, text1, text2, text3
                    )
                )
            }
        }
    }

    // Looks up a required child view, failing with its resource name when it is absent.
    @Suppress("UNCHECKED_CAST")
    private fun <T : View> findRequired(view: View, id: Int): T {
        val found: View? = ViewBindings.findChildViewById(view, id)
        // Throws NullPointerException instead of returning null, so every caller in m gets a
        // non-null view; the cast to T itself is unchecked.
        return found as T? ?: throw NullPointerException(
            "Missing required view with ID: " + view.resources.getResourceName(id)
        )
    }
    
    /**
     * The set changes before applySelection, so the refreshed rows read the new state, and
     * onSelectionChanged runs last. Calling this twice with the same id restores the original
     * selection.
     */
    fun toggleSelection(id: Int) {
        val selection = selectedIds
        if (id in selection) selection.remove(id) else selection.add(id)
        applySelection(setOf(id))
        onSelectionChanged?.invoke()
    }
    
    /**
     * Calls f for every row whose download id is in ids and for every group with at least one
     * resolved id in ids. Toggling one download therefore also refreshes any group containing it,
     * and unmatched rows are left alone.
     */
    fun applySelection(ids: Set<Int>) {
        for ((index, entry) in items.withIndex()) {
            val selected = when (entry) {
                is Movie -> entry.item.id in ids
                is EpisodeItem -> entry.item.id in ids
                is Group -> idResolver?.invoke(entry.key)?.any { it in ids } == true
            }
            if (selected) notifyItemChanged(index)
        }
    }
    
    /**
     * Collects the download id of every movie and episode row in list order; group rows contribute
     * nothing, and empty items gives an empty list.
     */
    fun getSelectedIds(): ArrayList<Int> = items.mapNotNullTo(ArrayList()) {
        (when (it) {
            is Movie -> it.item
            is EpisodeItem -> it.item
            else -> null
        })?.id
    }

    companion object {
        object DownloadError {
            /**
             * bindItem passes this straight to setTextColor as a raw color int, bypassing the
             * context color lookup used for the other states.
             */
            const val ERROR = -477334
        }
    }
}
