/*
 * Click on an EpisodeAdapter row whose episode is not loaded (mode 0 full row, 1 compact row):
 * asks onSelectionChanged for the page of the episode index behind the adapter position again
 * (its second argument, true, is the retry of a page that failed).
 */
package app.detail

import android.view.View

class EpisodeRetryAction(val adapter: EpisodeAdapter, val position: Int, val mode: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        adapter.onSelectionChanged.invoke(adapter.toEpisodeIndex(position), true)
    }
}
