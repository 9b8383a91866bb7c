/*
 * A posted task that checks whether a pending episode highlight has reached the screen and, if so,
 * starts it. It acts only while the activity is alive, the pending key still equals `expectedKey`,
 * and the row at `position` carries that key as a tag. When all three hold, it clears both pending
 * fields so later posts cannot match again. With `announce`, it also moves the activity's
 * highlighter onto `recyclerView`, schedules the highlight's clearing, and reads out the episode
 * number.
 */
package app.detail

import android.provider.Settings
import android.view.View
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView
import com.garvenix.orgs.ui.detail.DetailActivity

class ScrollAnnouncer(
        // Not used by the runnable itself.
        anchorView: FocusSafeRecyclerView,
        @JvmField val activity: DetailActivity,
        @JvmField val expectedKey: String,
        @JvmField val recyclerView: FocusSafeRecyclerView,
        @JvmField val position: Int,
        @JvmField val announce: Boolean,
        @JvmField val episodeIndex: Int,
) : Runnable {

    override fun run() {
        val detailActivity = this.activity
        if (!detailActivity.isFinishing && !detailActivity.isDestroyed) {
            val highlightId = detailActivity.highlightEpisodeId
            // When `highlightId` is blank, the fallback query is the key being compared.
            val currentKey = if (highlightId.isBlank()) detailActivity.fallbackEpisodeQuery else highlightId
            // A post left over from an earlier request whose key has since been replaced does
            // nothing.
            if (currentKey == this.expectedKey) {
                val view = this.recyclerView
                val layoutManager = view.layoutManager
                val itemView: View? = layoutManager?.findViewByPosition(this.position)
                // A recycled row at this position may show a different episode, and a missing row
                // gives null, so both fail the tag check.
                if (itemView?.getTag(R.id.episode_adapter) == this.expectedKey) {
                    detailActivity.highlightEpisodeId = ""
                    detailActivity.fallbackEpisodeQuery = ""
                    if (announce) {
                        val highlighter = detailActivity.episodeHighlighter
                        val previousView = highlighter.targetView
                        val clearRunnable = highlighter.clearRunnable
                        // The clear pending on the previous target is cancelled before the
                        // highlighter moves, so it cannot end the new highlight early.
                        previousView?.removeCallbacks(clearRunnable)
                        highlighter.targetView = view
                        highlighter.highlightedKey = this.expectedKey
                        highlighter.highlightStart = 0L
                        // Animations count as enabled when the setting cannot be read.
                        val animationsEnabled = runCatching {
                            Settings.Global.getFloat(
                                    view.context.contentResolver, "animator_duration_scale", 1.0f) > 0.0f
                        }.getOrDefault(true)
                        highlighter.animationsEnabled = animationsEnabled
                        // The highlight clears after 7000 ms, or 4500 ms when animations are off.
                        view.postDelayed(clearRunnable, if (animationsEnabled) 7000L else 4500L)
                        view.invalidate()
                        val episode = detailActivity.episodeCache.getEpisode(this.episodeIndex)
                        itemView?.announceForAccessibility(
                                detailActivity.getString(
                                        R.string.cd_announce_highlighted_episode,
                                        episode?.number ?: (this.episodeIndex + 1)))
                    }
                }
            }
        }
    }
}
