/*
 * Pull-to-refresh of a list screen; kind 22 is the channel directory, which reloads with force so
 * the rows on screen stay until the new ones arrive.
 */
package app.common

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.channelfilter.ChannelDirectoryFragment

class RefreshListener(private val kind: Int, private val owner: Any) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        (owner as ChannelDirectoryFragment).reloadChannels(force = true)
    }
}
