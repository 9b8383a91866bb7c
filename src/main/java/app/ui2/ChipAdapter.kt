/*
 * Drives one RecyclerView in a single mode fixed at construction, and every method switches on
 * that viewType. items holds the chip or episode list in modes 0 and 1, and the HomeFeedController
 * in mode 2. selectedIndex is the highlighted position in modes 0 and 1, but the row count in mode
 * 2. updateChips and selectKey change the selection and notify the view, and onBindViewHolder
 * reads selectedIndex to style rows.
 */
package app.ui2

import android.view.LayoutInflater
import android.view.View

import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.artwork.MediaUtils
import app.artwork.ViewUtils
import app.chips.MarginBinding
import app.data.StorageKeys
import app.binding.EpisodeItemBinding
import app.home.HomeFeedController
import app.jobs.DispatchClickListener
import app.jobs.ClickDispatcher
import app.library.SessionStore
import app.playback.ActionViewHolder
import app.ui.handlers.ClickHandler
import app.update2.UpdateViewHolder
import com.garvenix.orgs.data.model.CataloguePresentation
import com.garvenix.orgs.data.model.Episode
import com.garvenix.orgs.R

/**
 * RecyclerView adapter used in three modes:
 *   0 - selectable chips
 *   1 - episode rows with the current episode highlighted
 *   2 - a fixed number of rows that all show the same text
 */
class ChipAdapter private constructor(
    val viewType: Int,
    var extra: Any?,
    val items: Any,
    var selectedIndex: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** Chips */
    constructor(onItemSelected: Function2<*, *, *>) : this(0, onItemSelected, ArrayList<Any?>(), 0)

    /** Episode rows */
    constructor(host: ActionCallback) : this(1, host, ArrayList<Any?>(), -1)

    /** Fixed-count rows */
    constructor(feed: HomeFeedController) : this(2, "", feed, 12)

    /**
     * Mode 2 reuses selectedIndex as the count, which its constructor sets to 12.
     */
    override fun getItemCount(): Int = when (viewType) {
        0, 1 -> (items as ArrayList<*>).size
        2 -> selectedIndex
        else -> selectedIndex
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        when (viewType) {
            0 -> {
                val textViewHolder = holder as SliderHolder
                val label = (items as ArrayList<*>)[i] as Chip2
                // Only the row at selectedIndex is styled as active; -1 makes every chip inactive.
                val isActive = i == selectedIndex
                val b = textViewHolder.binding
                (b.label as TextView).setText(label.chipLabel)
                val textView = b.label as TextView
                val context = textViewHolder.itemView.context
                if (isActive) {
                    textView.setBackgroundResource(2131230897)
                    textView.setTextColor(ContextCompat.getColor(context, 2131100502))
                } else {
                    textView.setBackgroundResource(2131230895)
                    textView.setTextColor(ContextCompat.getColor(context, 2131100504))
                }
                // The click goes to the holder's owner, so selection changes come back through
                // this adapter's methods.
                textView.setOnClickListener(DispatchClickListener(textViewHolder, 13, textViewHolder.owner))
            }
            1 -> {
                val actionViewHolder = holder as ActionViewHolder
                val presenter = actionViewHolder.presenter
                // Episodes are read from the presenter's items rather than this adapter's, and a
                // missing position leaves the row unbound.
                val episode = (presenter.items as ArrayList<*>).getOrNull(i) as Episode? ?: return
                val idx = i
                val isSelected = idx == presenter.selectedIndex
                // A non-positive number falls back to position plus one, e.g. number 0 at position
                // 4 shows 5.
                val epNum = if (episode.number > 0) episode.number else idx + 1
                val b = actionViewHolder.host
                val root = b.root as LinearLayout
                (b.number as TextView).setText(root.context.getString(2131887640, epNum))
                // A blank cleaned title is replaced by a generic string built from epNum.
                val clean = CataloguePresentation.label(episode.title).takeUnless { it.isBlank() }
                (b.title as TextView).setText(clean ?: actionViewHolder.itemView.context.getString(2131886428, epNum))
                val v = episode.duration
                (b.duration as TextView).setText(v)
                ViewUtils.setVisible(b.duration as TextView, !episode.duration.isBlank())
                MediaUtils.loadThumbnail(b.thumbnail as ImageView, episode.image)
                ViewUtils.setVisible(b.playingIcon as ImageView, isSelected)
                root.setBackgroundResource(if (isSelected) 2131230928 else 2131230887)
                val txt = b.status as TextView
                // Status priority is selected, then watched, then hidden.
                if (isSelected) {
                    txt.setText(2131887161)
                    ViewUtils.setVisible(txt, true)
                } else if (SessionStore.isWatched(episode.id)) {
                    txt.setText(2131887209)
                    ViewUtils.setVisible(txt, true)
                } else {
                    ViewUtils.setVisible(txt, false)
                }
                // The click reports its position i to the presenter.
                root.setOnClickListener(ClickDispatcher(i, 3, presenter))
            }
            else -> {
                val binding = (holder as UpdateViewHolder).binding
                (binding.label as TextView).setText(extra as String)
                (binding.container as FrameLayout).setOnClickListener(ClickHandler(28, this))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The branch uses the adapter's own viewType; the parameter is ignored.
        return when (this.viewType) {
            0 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_slider_chip, parent, false)
                    ?: throw NullPointerException("rootView")
                SliderHolder(this, MarginBinding(view as TextView))
            }

            1 -> {
                val layout = LayoutInflater.from(parent.context).inflate(R.layout.item_episode_chip, parent, false)
                // Each required child is looked up by ID, and a missing one throws with its
                // resource name.
                val durationView = layout.findViewById<TextView>(R.id.watched_icon)
                    ?: throw NullPointerException("Missing required view with ID: " + layout.resources.getResourceName(2131362430))
                val thumbnailView = layout.findViewById<ImageView>(R.id.thumbnail_view)
                    ?: throw NullPointerException("Missing required view with ID: " + layout.resources.getResourceName(2131362431))
                val numberView = layout.findViewById<TextView>(R.id.number_view)
                    ?: throw NullPointerException("Missing required view with ID: " + layout.resources.getResourceName(2131362434))
                val playingView = layout.findViewById<ImageView>(R.id.playing_view)
                    ?: throw NullPointerException("Missing required view with ID: " + layout.resources.getResourceName(2131362435))
                val statusView = layout.findViewById<TextView>(R.id.status_view)
                    ?: throw NullPointerException("Missing required view with ID: " + layout.resources.getResourceName(2131362437))
                val titleView = layout.findViewById<TextView>(R.id.title_view_2)
                    ?: throw NullPointerException("Missing required view with ID: " + layout.resources.getResourceName(2131362439))
                ActionViewHolder(
                    this,
                    EpisodeItemBinding(
                        layout as LinearLayout,
                        durationView,
                        thumbnailView,
                        numberView,
                        playingView,
                        statusView,
                        titleView
                    )
                )
            }

            else -> {
                val layout = LayoutInflater.from(parent.context).inflate(R.layout.item_chip_label, parent, false)
                val label = layout.findViewById<TextView>(R.id.chip_adapter_label)
                    ?: throw NullPointerException("Missing required view with ID: " + layout.resources.getResourceName(2131362686))
                UpdateViewHolder(StorageKeys(layout as FrameLayout, 3, label))
            }
        }
    }

    /** A chip was tapped (DispatchClickListener kind 13): hands its position and chip to the listener. */
    @Suppress("UNCHECKED_CAST")
    fun onSelected(position: Int, item: Any?) {
        (extra as (Int, Any?) -> Unit)(position, item)
    }

    fun updateChips(selected: Int, newChips: List<Chip2>) {
        val list = items as ArrayList<Any?>
        // The old chips and their selection flags are snapshotted before the list is cleared, so
        // the diff can compare before and after.
        val chips = list.mapIndexed { index, chip -> (chip as Chip2) to (index == selectedIndex) }
        list.clear()
        list.addAll(newChips)
        // Negative input clears the selection; otherwise it is clamped to the new range, e.g. 5
        // with 3 chips gives 2, and an empty list gives 0.
        selectedIndex = if (selected < 0) -1 else selected.coerceIn(0, (list.size - 1).takeIf { it >= 0 } ?: 0)
        val selectedChip = list.mapIndexed { index, chip -> (chip as Chip2) to (index == selectedIndex) }
        UiUtils.submitServerDiff(this, chips, selectedChip)
    }

    /** Select a chip by its key. An unknown key clears the selection. */
    fun selectKey(key: String) {
        val list = items as ArrayList<*>
        val idx: Int = list.indexOfFirst { (it as Chip2).chipKey == key }
        // Re-selecting the current chip changes nothing; otherwise both the old and the new rows
        // rebind.
        if (idx >= 0 && idx != selectedIndex && idx < list.size) {
            val old = selectedIndex
            selectedIndex = idx
            notifyItemChanged(old)
            notifyItemChanged(idx)
        } else if (idx < 0) {
            val old = selectedIndex
            selectedIndex = -1
            if (old >= 0 && old < list.size) {
                notifyItemChanged(old)
            }
        }
    }
}
