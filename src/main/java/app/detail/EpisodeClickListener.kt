/*
 * Click on a loaded episode row of EpisodeAdapter: mode 0 the full row, 1 its action button, 2 the
 * compact row; each opens the episode through the adapter's onPosterClick.
 */
package app.detail

import android.view.View

class EpisodeClickListener(val adapter: EpisodeAdapter, val item: EpisodeRow, val mode: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        adapter.onPosterClick.invoke(item.episode)
    }
}
