/*
 * The views of the channel directory screen (layout fragment_channel_directory), in the order
 * ChannelDirectoryFragment finds them. Its click listeners say what each view does: the two mode
 * tabs, the source, category and country filters, the clear-filters action and the two retry
 * actions of the error container.
 */
package app.binding

import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garvenix.orgs.ui.channels.ChannelFilterView
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView

class ListScreenBinding(
    val root: LinearLayout,
    val errorContainer: FrameLayout,
    val retryAction: TextView,
    val reloadAction: TextView,
    val emptyText: TextView,
    val categoryFilter: ChannelFilterView,
    val countryFilter: ChannelFilterView,
    val sourceFilter: ChannelFilterView,
    val recycler: FocusSafeRecyclerView,
    val progress: ProgressBar,
    val clearFilters: TextView,
    val footerStatus: TextView,
    val emptyView: LinearLayout,
    val loadingView: SwipeRefreshLayout,
    val radioTab: TextView,
    val tvTab: TextView,
) {
    /** The native ad's frame, the root's last child (tag "directory_ad"). */
    val adContainer: FrameLayout get() = root.findViewWithTag("directory_ad")
}
