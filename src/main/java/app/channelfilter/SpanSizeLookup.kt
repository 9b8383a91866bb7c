/*
 * Supplies grid span sizes: ad rows fill the full width, and other rows take one column. Kind 0
 * reads the fragment's channel list, and any other kind reads the poster adapter's rows.
 */
package app.channelfilter

import androidx.recyclerview.widget.GridLayoutManager
import app.ui2.AdRow
import app.ui2.PosterGridAdapter

class SpanSizeLookup(private val owner: Any, private val layoutManager: GridLayoutManager, private val kind: Int) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int = when (kind) {
        0 -> {
            // A row with adIndex above zero is treated as an ad, while missing rows take one
            // column.
            val row = (owner as ChannelDirectoryFragment).channelAdapter.differ.currentList.getOrNull(position) as Row?
            if (row?.ad ?: 0 > 0) layoutManager.spanCount else 1
        }
        else -> {
            // Ad rows span the full grid width.
            if ((owner as PosterGridAdapter).rows.getOrNull(position) is AdRow) layoutManager.spanCount else 1
        }
    }

}
