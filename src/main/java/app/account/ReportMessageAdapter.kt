/*
 * Builds rows for a RecyclerView whose layout is fixed for each instance by the constructor's
 * viewType, not by each item. Mode 0 draws ReportMessage chat bubbles, and any other value draws
 * QuickTile icons. Both kinds share one untyped list, so callers must only add items that match
 * the mode. addMessage appends one item and reports a single insertion at the end.
 */
package app.account

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.home.adapter.QuickTile
import app.home.adapter.RowViewHolder
import app.ui.handlers.ClickHandler
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.ReportMessage
import com.garvenix.orgs.databinding.ItemQuickTileBinding
import com.garvenix.orgs.databinding.ItemReportMessageBinding

class ReportMessageAdapter(private val viewType: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Holds ReportMessage or QuickTile entries, and the casts in onBindViewHolder throw if an
     * entry's type does not match the mode.
     */
    internal val items: MutableList<Any> = ArrayList()

    override fun getItemCount(): Int {
        return when (viewType) {
            VIEW_TYPE_MESSAGE -> items.size
            else -> items.size
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {
        // Uses the constructor's viewType, not the parameter. The parameter is always 0 because
        // getItemViewType is not overridden.
        return when (this.viewType) {
            VIEW_TYPE_MESSAGE -> {
                PixelRowHolder(ItemReportMessageBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            }
            else -> {
                RowViewHolder(ItemQuickTileBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            }
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
    ) {
        when (viewType) {
            VIEW_TYPE_MESSAGE -> {
                holder as PixelRowHolder
                val message = items[position] as ReportMessage
                val binding = holder.binding
                with(binding) {
                    val context = root.context
                    val isAdmin = message.isAdmin
                    // Admin messages align to the start with 18 units of start padding and 66 of
                    // end padding. The user's own messages mirror this, at 66 and 18, so the two
                    // sides sit apart.
                    root.gravity = if (isAdmin) android.view.Gravity.START else android.view.Gravity.END
                    root.setPadding(
                        if (isAdmin) holder.toPixels(18) else holder.toPixels(66),
                        holder.toPixels(4),
                        if (isAdmin) holder.toPixels(66) else holder.toPixels(18),
                        holder.toPixels(4),
                    )
                    body.setBackgroundResource(if (isAdmin) R.drawable.message_bubble_received else R.drawable.message_bubble_sent)
                    body.text = message.body
                    author.text = context.getString(if (isAdmin) R.string.admin_label else R.string.you_label)
                    timestamp.text = message.created
                    // A message with id 0, like the echo that sendReportMessage adds, shows no
                    // author label.
                    author.visibility = if (message.id == 0) View.GONE else View.VISIBLE
                }
            }
            else -> {
                holder as RowViewHolder
                // getOrNull with a nullable cast returns early for an out-of-range position
                // instead of throwing.
                val tile = items.getOrNull(position) as QuickTile? ?: return
                with(holder.binding) {
                    icon.setImageResource(tile.icon)
                    label.text = tile.label
                    root.setOnClickListener(ClickHandler(26, tile))
                }
            }
        }
    }

    fun addMessage(message: ReportMessage) {
        items.add(message)
        // After the add, lastIndex is the new item's position. For example, with 3 items it is
        // index 2.
        notifyItemRangeInserted(items.lastIndex, 1)
    }

    private companion object {
        const val VIEW_TYPE_MESSAGE = 0
    }
}
