/*
 * Prefetches images on every scroll event and requests the next page when scrolling down nears the
 * end of the list.
 */
package app.channelfilter

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ScrollLoadListener(
    private val fragment: ChannelDirectoryFragment,
    private val layoutManager: GridLayoutManager,
) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        fragment.prefetchImages(layoutManager)
        // Load the next page once the user scrolls down to within ten items of the end.
        if (dy > 0) {
            val lastVisible = layoutManager.findLastVisibleItemPosition()
            // Ad rows count too: with 50 rows, loading fires once position 40 is visible, and
            // again on every later downward scroll event.
            if (lastVisible >= fragment.channelAdapter.itemCount - 10) {
                fragment.loadMoreChannels(false)
            }
        }
    }

}
