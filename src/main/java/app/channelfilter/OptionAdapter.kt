/*
 * Fills the filter sheet's list with one checkable text row per option and marks the row whose
 * value equals selected. Each row's click goes to CommentClickHandler together with the sheet, the
 * onPick callback and that row's option.
 */
package app.channelfilter

import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.CheckedTextView
import app.base.ActivityBase
import app.comments.CommentClickHandler
import com.garvenix.orgs.data.model.ChannelDirectoryFilters
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView.Adapter
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import androidx.recyclerview.widget.RecyclerView.LayoutParams as ViewLayoutParams
import app.ui2.ActionSheetDialog
import com.garvenix.orgs.R

class OptionAdapter(
    var items: ArrayList<ChannelDirectoryFilters.Option>,
    val context: ActivityBase,
    val selected: String,
    val dialog: ActionSheetDialog,
    val onPick: (String) -> Any?
) : Adapter<ViewHolder>() {
    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val activity = context
        return FeedItem(CheckedTextView(activity).apply {
            // Rows are a fixed 48 dp tall, the same per-row figure FilterDialogs uses to size the
            // list.
            layoutParams = ViewLayoutParams(-1, FilterDialogs.dp(activity, 48))
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            textSize = 13f
            setPaddingRelative(FilterDialogs.dp(activity, 8), 0, FilterDialogs.dp(activity, 8), 0)
            isClickable = true
            isFocusable = true
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
        })
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val option = items[position]
        // Matching is on value, not label, so two options with the same label are still told
        // apart.
        val isSelected = option.value == selected
        (holder.itemView as CheckedTextView).apply {
            text = option.label
            isChecked = isSelected
            setTextColor(ContextCompat.getColor(this@OptionAdapter.context, if (isSelected) R.color.accent_color else R.color.text_color))
            // Passing 0 removes the check mark, so a recycled row never keeps a stale one.
            setCheckMarkDrawable(if (isSelected) 2131231221 else 0)
            checkMarkTintList = null
            // The listener is replaced on every bind, so a recycled row always acts on the option
            // now shown.
            setOnClickListener(CommentClickHandler(dialog, onPick, option, 1))
        }
    }
}
