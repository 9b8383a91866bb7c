/*
 * The episode rows of the chosen season. A tap plays the row's episode, a long press keeps it as
 * the title's resume point; the highlighted episode (from a link) is shown selected.
 */
package detail

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Episode
import storage.Prefs

class SeasonAdapter(
    private val onPlay: (Any?) -> Unit,
    private val onKeep: (Any?) -> Unit,
) : RecyclerView.Adapter<SeasonAdapter.Row>() {

    var header: String = ""
    var highlightedId: String = ""
    val items: MutableList<EpisodeItem> = ArrayList()
    private var labels: List<String> = emptyList()

    class Row(val text: TextView) : RecyclerView.ViewHolder(text)

    /** Builds each row's label once per render: number and title, or the header and number. */
    fun prepareRows() {
        labels = items.map { item ->
            val title = item.episode.title.ifBlank { header }
            "${item.number}. $title"
        }
    }

    fun itemAt(index: Int): EpisodeItem? = items.getOrNull(index)

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row {
        val text = TextView(parent.context)
        text.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        text.isFocusable = true
        return Row(text)
    }

    override fun onBindViewHolder(holder: Row, position: Int) {
        val item = items[position]
        holder.text.text = labels.getOrNull(position) ?: item.episode.title
        holder.text.isSelected = item.episode.id == highlightedId
        // The row's episode id, as FocusBorderDecoration and ScrollAnnouncer look rows up.
        holder.text.setTag(R.id.episode_adapter, item.episode.id)
        holder.text.setTag(R.id.episode_item_key_asc_false, item.episode.id)
        holder.text.setOnClickListener { onPlay(item) }
        holder.text.setOnLongClickListener { onKeep(item); true }
    }

    // The names app.detail's paged episode loaders use (EpisodePageLoader, EpisodeLoadTask).
    var seasonTitle: String
        get() = header
        set(value) { header = value }

    /** Shows those of total episodes that lookup has (by place), numbered in the chosen order. */
    fun submit(total: Int, lookup: (Int) -> Episode?) {
        val ascending = Prefs.sp.getBoolean("episodes_asc", true)
        items.clear()
        for (index in 0 until total) lookup(index)?.let { items.add(EpisodeItem(if (ascending) index + 1 else total - index, it)) }
        prepareRows()
        notifyDataSetChanged()
    }

    /** A page's rows changed (loaded or failed): the list is bound again. */
    @Suppress("UNUSED_PARAMETER")
    fun notifyEpisodesChanged(start: Int, count: Int) = notifyDataSetChanged()

    fun episodeAt(index: Int): Episode? = items.getOrNull(index)?.episode

    /** Marks the row of this episode id. */
    fun highlight(episodeId: String) {
        highlightedId = episodeId
        notifyDataSetChanged()
    }
}
