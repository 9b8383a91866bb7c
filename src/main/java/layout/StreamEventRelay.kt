/*
 * Hands the stream loader's events to the screen that plays through it (kind 9: the channel
 * screen). The loader asks whether the screen still wants playback, reports the stream it bound
 * with its HTTP client, a failure it may retry (reset) and one it can't (setActive), after which
 * the screen marks the source failed and moves on to the next one (one whose lease ran out is
 * fetched afresh and selected again: ChannelActivity.switchSource); showLoading shows its spinner.
 */
package layout

import app.artwork.ViewUtils
import app.panel.PlaybackCandidate
import app.playback.PlaybackController
import app.playback.RuleHttpClient
import app.playback.StreamController
import com.garvenix.orgs.data.model.ChannelSources
import com.garvenix.orgs.ui.channel.ChannelActivity

class StreamEventRelay(val activity: ChannelActivity, val kind: Int, val loader: StreamController) : PlaybackController {
    private val current: Boolean
        get() = activity.sourceLoader === loader && !activity.isFinishing && !activity.isDestroyed

    override fun isActive(): Boolean = current && activity.isResumed && activity.transferToken == null

    override fun setActive(expired: Boolean) {
        if (!current) return
        val source = activity.sources.getOrNull(activity.selectedSourceIndex)
        if (expired && source != null) return activity.switchSource(source)
        activity.sourceSelector.markFailed(source?.let { ChannelSources.target(it) }, loader.lastErrorCode)
        activity.resolveNextSource()
    }

    override fun release2() {
        if (current) activity.releasePlayer()
    }

    override fun bind(candidate: PlaybackCandidate, client: RuleHttpClient) {
        if (!current) return
        activity.playbackSession = client
        activity.updateControls()
    }

    override fun seekTo(position: Long) {
        if (current) activity.exoPlayer?.seekTo(position)
    }

    override fun reset() {
        if (current) activity.onPrepareFailed()
    }

    override fun showLoading() {
        if (current) ViewUtils.setVisible(activity.binding.player.loadingView, true)
    }
}
