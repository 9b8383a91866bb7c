/*
 * Feeds a list of rows in one of two modes fixed by the chosen constructor: mode 0 shows setting
 * texts with a check mark on the selected one, and mode 1 shows playback sources with a label, a
 * quality suffix and selection marks. The three Any fields change meaning with mode, so every
 * method casts them according to mode. In mode 1 the lists start empty and are filled by
 * updateSources, which swaps their contents in place and passes old and new row snapshots to
 * ItemDiffCallback.
 */
package app.ui

import kotlin.jvm.functions.Function1
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.artwork.ViewUtils
import app.home.ClickDispatcher
import app.jobs.ClickDispatcher as IndexedClickListener
import app.playback.ItemViewHolder
import app.playback.binding.RowBinding
import app.ui2.ItemDiffCallback
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Source
import kotlin.Triple as h_2

// mode 0: setting texts with their values; mode 1: playback sources with their labels
class SourceAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Index of the row drawn as selected in both modes; updateSources replaces it in mode 1.
     */
    var selectedPosition = 0
    val mode: Int
    /**
     * Holds the setting texts in mode 0 and the l_2 callback in mode 1.
     */
    val textsOrCallback: Any
    /**
     * Holds the FloatArray of values in mode 0 and the mutable Source list in mode 1.
     */
    val valuesOrSources: Any
    /**
     * Holds the owning ControlView in mode 0, used for its context when inflating, and the
     * per-source label list in mode 1.
     */
    val hostOrLabels: Any

    /**
     * With this constructor the lists start empty, so no rows appear until updateSources fills
     * them.
     */
    constructor(callback: (Int) -> Unit) : super() {
        mode = 1
        textsOrCallback = callback
        valuesOrSources = ArrayList<Source>()
        hostOrLabels = ArrayList<String>()
    }

    /**
     * The texts array alone decides the row count in this mode.
     */
    constructor(host: ControlView, texts: Array<String>, values: FloatArray) : super() {
        mode = 0
        hostOrLabels = host
        textsOrCallback = texts
        valuesOrSources = values
    }

    /**
     * Row count comes from the texts array in mode 0 and from the source list in mode 1.
     */
    override fun getItemCount(): Int = when (mode) {
        0 -> (textsOrCallback as Array<String>).size
        else -> (valuesOrSources as ArrayList<*>).size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        when (mode) {
            0 -> {
                val settingHolder = holder as SettingViewHolder
                val texts = textsOrCallback as Array<String>
                if (pos < texts.size) {
                    settingHolder.textView.text = texts[pos]
                }
                val checkView = settingHolder.checkView
                val itemView = settingHolder.itemView
                // INVISIBLE rather than GONE keeps the row's layout the same whether it is checked
                // or not.
                if (pos == selectedPosition) {
                    itemView.isSelected = true
                    checkView.visibility = View.VISIBLE
                } else {
                    itemView.isSelected = false
                    checkView.visibility = View.INVISIBLE
                }
                // A new listener is made on every bind so it carries the position this recycled
                // view now shows.
                itemView.setOnClickListener(IndexedClickListener(pos, 1, this))
            }
            else -> {
                val h = holder as ItemViewHolder
                val ctrl = h.controller
                // Sources are read through the holder's controller, which ItemViewHolder receives
                // as this adapter when created in m.
                val source = (ctrl.valuesOrSources as ArrayList<*>)[pos] as Source
                val binding = h.row
                val ctx = (binding.root as LinearLayout).context

                // A missing or blank label becomes empty and then falls back to
                // episode_number_label with a 1-based number, so row 0 with no label shows the
                // text for 1.
                val sourceName: String = ((ctrl.hostOrLabels as ArrayList<*>).getOrNull(pos) as String?)?.trim() ?: ""

                (binding.titleText as TextView).text = sourceName.ifEmpty { ctx.getString(R.string.episode_number_label, pos + 1) }

                // An empty quality or "both" or "all" in any case leaves the quality text blank;
                // any other value, such as "720p", is formatted with source_quality_suffix.
                val quality = source.quality.trim()
                (binding.qualityText as TextView).text = if (quality.isEmpty() || quality.equals("both", true) || quality.equals("all", true)) "" else ctx.getString(R.string.source_quality_suffix, quality)

                // The check icon and the dot share this flag, so both appear only on the selected
                // row.
                val isSelected = (pos == ctrl.selectedPosition)
                ViewUtils.setVisible(binding.checkIcon as ImageView, isSelected)
                ViewUtils.setVisible(binding.dot as View, isSelected)

                (binding.root as LinearLayout).setOnClickListener(ClickDispatcher(h, 7, ctrl))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (mode) {
            0 -> {
                val view = LayoutInflater.from((hostOrLabels as ControlView).context).inflate(2131558499, parent, false)
                return SettingViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_source, parent, false)
                // missingId always holds the ID about to be looked up, so the exception names the
                // first required child that was not found.
                var missingId = 2131363195
                val checkIcon = view.findViewById<ImageView>(R.id.check_icon)
                if (checkIcon != null) {
                    missingId = 2131363196
                    val dot = view.findViewById<View>(R.id.dot)
                    if (dot != null) {
                        missingId = 2131363197
                        val titleText = view.findViewById<TextView>(R.id.title_text_2)
                        if (titleText != null) {
                            missingId = 2131363198
                            val qualityText = view.findViewById<TextView>(R.id.quality_text)
                            if (qualityText != null) {
                                val layout = view as LinearLayout
                                val binding = RowBinding(layout, checkIcon, dot, titleText, qualityText, 4)
                                return ItemViewHolder(this, binding)
                            }
                        }
                    }
                }
                // Reached only when one of the four child lookups returns null, so the row layout
                // must contain all of them.
                throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
            }
        }
    }

    /**
     * Builds h_2 rows from the current lists and selection before replacing anything, then builds
     * them again from the new lists, so ItemDiffCallback sees a change of selection as well as
     * changed sources.
     */
    fun updateSources(newSources: ArrayList<Source>, newLabels: ArrayList<String>, selected: Int) {
        val items = valuesOrSources as ArrayList<Any?>
        val labels = hostOrLabels as ArrayList<Any?>
        val oldItems = items.mapIndexed { index, source ->
            h_2(source as Source, labels.getOrNull(index), index == selectedPosition)
        }
        // The lists are refilled in place because they are vals that l reads through each holder's
        // controller.
        items.clear()
        items.addAll(newSources)
        labels.clear()
        labels.addAll(newLabels)
        selectedPosition = selected
        val newItems = items.mapIndexed { index, source ->
            h_2(source as Source, labels.getOrNull(index), index == selectedPosition)
        }
        DiffUtil.calculateDiff(ItemDiffCallback(oldItems, newItems, 0), false).dispatchUpdatesTo(this)
    }
}
