/*
 * Binds the carry screen's progress entries to rows. Each row shows the poster, the title and an
 * optional episode subtitle, plus selection widgets. Rows read selection state from the adapter's
 * selectionMode and from the selectedIds of onSelectionChange's activity. Taps and long presses
 * are routed through listener objects rebuilt on every bind. Callers that mutate items must notify
 * the adapter themselves.
 */
package app.library.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.artwork.MediaUtils
import app.artwork.ViewUtils
import app.databinding.ConstraintBinding
import app.home.ClickDispatcher
import app.ui2.LongClickAction
import app.tracking.ConstraintTaskRunner
import androidx.viewbinding.ViewBindings
import com.google.android.material.imageview.ShapeableImageView
import com.garvenix.orgs.R
import com.garvenix.orgs.data.Library

class ProgressAdapter(
    val onItemClick: CarryProgressAction,
    @JvmField
    val onItemLongClick: CarryProgressAction,
    val onSelectionChange: CarryCallback,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Drives whether rows show castButton and can show a check mark; change it through
     * changeSelectionMode so rows are rebound.
     */
    @JvmField
    var selectionMode = false
    val items = ArrayList<Library.Progress>()
    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        val itemHolder = holder as LibraryItemHolder
        val item = items[i]
        with(itemHolder.binding) {
            MediaUtils.loadImage(posterImage, item.image)
            titleText.text = item.title
            // When epTitle is blank but ep is not, a label is built from the episode template;
            // when both are blank, the subtitle is hidden. For example, epTitle "" and ep "5"
            // yields the template filled with "5".
            var epTitle = item.epTitle
            if (epTitle.isBlank()) {
                epTitle = if (!item.ep.isBlank()) {
                    rootLayout.context.getString(R.string.episode_number_template, item.ep)
                } else {
                    ""
                }
            }
            val blank = epTitle.isBlank()
            val subtitle = yearText
            if (!blank) {
                subtitle.text = epTitle
                ViewUtils.setVisible(subtitle, true)
            } else {
                ViewUtils.setVisible(subtitle, false)
            }
            // ProgressRunnable is posted to playButton's message queue, so it runs after this bind
            // returns rather than during it.
            playButton.post(ConstraintTaskRunner(itemHolder, 26, item))
            val adapter = itemHolder.adapter
            // A row is checked only while selecting and only when its id is in the selected set.
            val checked = adapter.selectionMode && adapter.onSelectionChange.activity.selectedIds.contains(item.id)
            val selecting = adapter.selectionMode
            ViewUtils.setVisible(castButton, selecting)
            ViewUtils.setVisible(checkMark, checked)
            val itemView = itemHolder.itemView
            // Listeners are replaced on every bind so they always capture the item currently shown
            // in this recycled row.
            itemView.setOnClickListener(ClickDispatcher(adapter, 3, item))
            itemView.setOnLongClickListener(LongClickAction(adapter, item, 2))
        }
    }

    // Inflates the row and looks up each required child view, failing on the first one missing.
    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_progress, parent, false)
        // missingId always holds the id being looked up, so the exception names the first view
        // that could not be found.
        var missingId = R.id.item_background
        val background = ViewBindings.findChildViewById<View>(view, R.id.item_background)
        if (background != null) {
            missingId = R.id.item_poster
            val poster = ViewBindings.findChildViewById<ShapeableImageView>(view, R.id.item_poster)
            if (poster != null) {
                missingId = R.id.item_progress
                val progressView = ViewBindings.findChildViewById<View>(view, R.id.item_progress)
                if (progressView != null) {
                    missingId = R.id.item_subtitle
                    val firstText = ViewBindings.findChildViewById<TextView>(view, R.id.item_subtitle)
                    if (firstText != null) {
                        missingId = R.id.item_check
                        val check = ViewBindings.findChildViewById<ImageView>(view, R.id.item_check)
                        if (check != null) {
                            missingId = R.id.item_title
                            val secondText = ViewBindings.findChildViewById<TextView>(view, R.id.item_title)
                            if (secondText != null) {
                                missingId = R.id.item_poster_frame
                                val frame = ViewBindings.findChildViewById<FrameLayout>(view, R.id.item_poster_frame)
                                if (frame != null) {
                                    // The inflated root must be a ConstraintLayout, or this cast
                                    // throws.
                                    val root = view as ConstraintLayout
                                    val binding = ConstraintBinding(root, background, poster, progressView, firstText, check, secondText, frame)
                                    return LibraryItemHolder(this, binding)
                                }
                            }
                        }
                    }
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    /**
     * Setting the same value is a no-op. A change rebinds every row so check marks and castButton
     * visibility follow the new mode.
     */
    fun changeSelectionMode(value: Boolean) {
        if (selectionMode == value) return
        selectionMode = value
        notifyItemRangeChanged(0, items.size)
    }
}
