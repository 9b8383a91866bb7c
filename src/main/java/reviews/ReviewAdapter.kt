/*
 * The list of a title's reviews: stars, author and text; a tap hands the review to the callbacks.
 */
package reviews

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvenix.orgs.data.model.Comment

class ReviewAdapter(private val callbacks: (Any?) -> Unit) : RecyclerView.Adapter<ReviewAdapter.Row>() {
    val items: MutableList<Comment> = ArrayList()

    class Row(val text: TextView) : RecyclerView.ViewHolder(text)

    fun submit(reviews: List<Comment>) {
        items.clear()
        items.addAll(reviews)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row {
        val text = TextView(parent.context)
        text.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return Row(text)
    }

    override fun onBindViewHolder(holder: Row, position: Int) {
        val review = items[position]
        holder.text.text = "\u2605".repeat(review.rating.coerceIn(0, 5)) + "  " + review.user + "\n" + review.content
        holder.text.setOnClickListener { callbacks(review) }
    }
}
