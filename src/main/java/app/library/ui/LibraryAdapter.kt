/*
 * Binds library items to card views. It also owns the selection state those cards read, which
 * LibraryItemViewHolder.toggleSelection shares. Binding reads selectionMode and selectedIds
 * directly, so a change to them shows only after the affected rows are bound again.
 */
package app.library.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.artwork.MediaUtils
import app.ui2.LongClickAction
import com.garvenix.orgs.R
import com.garvenix.orgs.data.Library.Item

/**
 * بطاقة عنصر في المكتبة: الغلاف + العنوان + (سنة · النوع) + الوقت النسبي، وزرّان
 * يختفيان في وضع الاختيار المتعدد، حيث يظهر بدلاً منهما مربع اختيار (checkbox).
 */
class LibraryAdapter(
    @JvmField
    val onOpen: (Item) -> Unit,
    @JvmField
    val onAction: (Item) -> Unit,
    val onSelectionChanged: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val items = ArrayList<Item>()
    /**
     * An insertion-ordered set of item ids. toggleSelection adds and removes ids here, and each
     * bind checks it to set that row's checkbox, even while the checkbox is hidden.
     */
    val selectedIds = LinkedHashSet<String>()
    @JvmField
    var selectionMode = false

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder1 = holder as LibraryItemViewHolder
        val item = items[position]
        val context = holder.itemView.context

        // A blank image falls back to cover, so an item that has only a cover still gets a
        // thumbnail.
        val imageUrl = if (item.image.isBlank()) item.cover else item.image
        MediaUtils.loadThumbnail(holder1.coverImage, imageUrl)
        holder1.titleText.setText(item.title)

        var typeLabel = ""
        // The type is lowercased before matching, so "Movie" and "MOVIE" both map to the movie
        // string. Any other type leaves the label empty, and it is dropped from the details.
        when (item.type.lowercase()) {
            "movie", "فيلم", "film" -> typeLabel = context.getString(R.string.type_movie)
            "series", "مسلسل", "serie" -> typeLabel = context.getString(R.string.type_series)
        }

        val details = ArrayList<String>(2)
        // Year 0 counts as unknown. A nonzero year with type "serie" gives the year, " · ", then
        // the series string. With neither a year nor a label, the details view is hidden.
        if (item.year != 0) details.add(item.year.toString())
        if (!typeLabel.isBlank()) details.add(typeLabel)
        holder1.detailsText.setText(details.joinToString(" · "))
        holder1.detailsText.visibility = if (details.isEmpty()) View.GONE else View.VISIBLE

        val timeLabel = MediaUtils.timeAgo(item.at)
        holder1.timeText.setText(timeLabel)
        // The text is set even when at is zero or negative, but the view is then hidden.
        holder1.timeText.visibility = if (item.at > 0L) View.VISIBLE else View.GONE

        holder1.selectBox.visibility = if (selectionMode) View.VISIBLE else View.GONE
        holder1.selectBox.isChecked = selectedIds.contains(item.id)
        holder1.selectBox.contentDescription = context.getString(R.string.select) + ": " + item.title

        // Listeners are replaced on every bind, so a recycled holder always reports the item it
        // shows now. Each control gets its own action code.
        holder1.selectBox.setOnClickListener(LibraryItemClickListener(holder1.adapter, item, 0))
        holder1.itemView.setOnClickListener(LibraryItemClickListener(holder1.adapter, item, 1))
        holder1.itemView.setOnLongClickListener(LongClickAction(holder1.adapter, item, 3))

        holder1.addButton.visibility = if (selectionMode) View.GONE else View.VISIBLE
        holder1.removeButton.visibility = if (selectionMode) View.GONE else View.VISIBLE

        holder1.addButton.setOnClickListener(LibraryItemClickListener(holder1.adapter, item, 2))

        holder1.removeButton.setOnClickListener(LibraryItemClickListener(holder1.adapter, item, 3))

        holder1.itemView.isClickable = true
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = inflater.inflate(R.layout.item_library_card, parent, false)
        return LibraryItemViewHolder(this, view)
    }

    /** Turns selection mode on with nothing selected and rebinds every row. */
    fun enterSelectionMode() {
        selectionMode = true
        selectedIds.clear()
        notifyItemRangeChanged(0, items.size)
        onSelectionChanged()
    }

    /** Turns selection mode off, drops the selection and rebinds every row. */
    fun exitSelectionMode() {
        selectionMode = false
        selectedIds.clear()
        notifyItemRangeChanged(0, items.size)
        onSelectionChanged()
    }

    /** Selects [ids] in selection mode and rebinds every row. */
    fun selectAll(ids: Collection<String>) {
        selectionMode = true
        selectedIds.addAll(ids)
        notifyItemRangeChanged(0, items.size)
        onSelectionChanged()
    }

    /** Hands each selected item to [remove], then leaves selection mode. */
    fun removeSelected(remove: (Item) -> Unit) {
        items.filter { it.id in selectedIds }.forEach(remove)
        exitSelectionMode()
    }
}
