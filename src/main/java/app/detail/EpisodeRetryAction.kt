/*
 * Click on an EpisodeAdapter row whose episode is not loaded (mode 0 full row, 1 compact row):
 * asks onRetryClick to load the episode index behind the adapter position.
 */
package app.detail

import android.view.View

class EpisodeRetryAction(val adapter: EpisodeAdapter, val position: Int, val mode: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        adapter.onRetryClick.invoke(adapter.toEpisodeIndex(position))
    }
}
