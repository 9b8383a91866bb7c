/*
 * Holds one option row (a CheckedTextView) of a filter dialog's list.
 */
package app.channelfilter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class FeedItem(view: View) : RecyclerView.ViewHolder(view)
