/*
 * A horizontal row of poster cards; a tap on a card hands its poster to each of the row's callbacks.
 */
package posters

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvenix.orgs.data.model.Poster

class PosterRowAdapter(
    private val first: (Any?) -> Unit,
    private val second: (Any?) -> Unit,
    private val third: (Any?) -> Unit,
) : RecyclerView.Adapter<PosterRowAdapter.Card>() {

    val items: MutableList<Poster> = ArrayList()

    class Card(val text: TextView) : RecyclerView.ViewHolder(text)

    fun submit(posters: List<Poster>) {
        items.clear()
        items.addAll(posters)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Card {
        val text = TextView(parent.context)
        text.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        text.isFocusable = true
        // 16 dp after each title, so the row's titles stand apart.
        text.setPaddingRelative(0, 0, (16 * parent.resources.displayMetrics.density).toInt(), 0)
        return Card(text)
    }

    override fun onBindViewHolder(holder: Card, position: Int) {
        val poster = items[position]
        holder.text.text = poster.primaryTitle
        holder.text.setOnClickListener {
            first(poster)
            second(poster)
            third(poster)
        }
    }
}
