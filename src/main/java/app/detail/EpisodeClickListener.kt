/*
 * Click on a loaded episode row of EpisodeAdapter: mode 0 the full row and 2 the compact row open
 * the episode through the adapter's onPosterClick; 1, the full row's action button, hands the row
 * to its second callback (the download, DetailCallbacks kind 7).
 */
package app.detail

import android.view.View

class EpisodeClickListener(val adapter: EpisodeAdapter, val item: EpisodeRow, val mode: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        if (mode == 1) adapter.onRetryClick.invoke(item) else adapter.onPosterClick.invoke(item)
    }
}
