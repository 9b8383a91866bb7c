/*
 * A zero-argument callback that, depending on its mode, applies a chosen channel source, applies a
 * chosen match server, or posts a stale-dismiss task for an action sheet to the UI thread. Both
 * selection paths first drop the request unless the screen still shows the same item, the session
 * generation and the default API config value are unchanged, and no transfer or live token is
 * pending. They then resolve the chosen entry to an index in the activity's current list and
 * switch to it, unless that entry is already selected and still running.
 */
package app.channel

import app.base.ActivityBase
import app.jobs.BaseActivity
import app.library.SessionStore
import app.ui2.ActionSheetDialog
import app.ui2.DismissIfStale
import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.data.model.ChannelSources
import com.garvenix.orgs.data.model.Match
import com.garvenix.orgs.data.model.MatchServer
import com.garvenix.orgs.data.model.Source
import com.garvenix.orgs.data.remote.LiveApi
import com.garvenix.orgs.ui.channel.ChannelActivity
import com.garvenix.orgs.ui.matches.MatchActivity

/**
 * Mode 0 selects a channel source, mode 1 posts the dismiss task, and any other value selects a
 * match server; item and extra must have the types that the chosen path casts them to.
 */
class SourceSelectAction(
    private val target: ActivityBase,
    private val item: Any?,
    private val generation: Long,
    private val tag: String,
    private val extra: Any?,
    private val mode: Int,
) : () -> Unit {
    /**
     * Action-sheet form: always uses mode 1, so invoke only posts DismissIfStale with this dialog,
     * tag, generation and string extra.
     */
    constructor(target: ActivityBase, item: ActionSheetDialog, tag: String, generation: Long, extra: String) : this(
        target,
        item,
        generation,
        tag,
        extra,
        1
    )

    override fun invoke() {
        when (mode) {
            0 -> selectChannelSource()
            1 -> target.runOnUiThread(DismissIfStale(item as ActionSheetDialog, tag, generation, extra as String, 1))
            else -> selectMatchServer()
        }
    }

    private fun selectChannelSource() {
        val activity = target as ChannelActivity
        val channel = item as Channel
        val source = extra as Source
        // Any mismatch means the choice was made against an older screen state or session, so it
        // is ignored without feedback.
        if (activity.currentChannel?.id != channel.id ||
            generation != SessionStore.sessionGeneration ||
            tag != LiveApi.session.token() ||
            activity.transferToken != null
        ) return
        // Prefer the same instance; otherwise fall back to an equal source.
        val index = activity.sources.indexOfFirst { it === source }
            .takeIf { it >= 0 }
            ?: activity.sources.indexOfFirst {
                it.url == source.url && it.type == source.type && it.quality == source.quality
            }
        // Choosing the entry that is already selected does nothing while its loader is active; for
        // example, index 2 with selectedSourceIndex 2 returns early, but if the loader has
        // stopped, the same index is loaded again.
        if (index < 0 || (index == activity.selectedSourceIndex && activity.sourceLoader?.isActive() == true)) return
        // The choice is remembered and the selector closed before switching, so selectSource
        // starts with the dialog already gone.
        activity.sourceLoader?.rememberSource(channel.id, ChannelSources.target(source))
        activity.sourceDialog?.dialog?.dismiss()
        activity.selectSource(index)
    }

    private fun selectMatchServer() {
        val activity = target as MatchActivity
        val match = item as Match
        val server = extra as MatchServer
        if (activity.match?.id != match.id ||
            generation != SessionStore.sessionGeneration ||
            tag != LiveApi.session.token() ||
            activity.liveToken != null
        ) return
        // Prefer the same instance; otherwise match by playback target, or by url and quality when there is none.
        val index = activity.servers.indexOfFirst { it === server }
            .takeIf { it >= 0 }
            ?: server.devicePlaybackTarget?.let { target ->
                activity.servers.indexOfFirst { candidate ->
                    candidate.devicePlaybackTarget?.let { target.isSameTarget(it) } == true
                }
            } ?: activity.servers.indexOfFirst { it.url == server.url && it.quality == server.quality }
        // Same rule as for channels: the current server is only restarted when its playback
        // controller is no longer active.
        if (index < 0 || (index == activity.serverIndex && activity.playbackController?.isActive() == true)) return
        // Remembers the target of the resolved list entry, which can be an equal but different
        // instance from the server passed in.
        activity.playbackController?.rememberSource(match.id, activity.servers[index].devicePlaybackTarget)
        activity.playbackState.reset()
        activity.selectServer(index)
    }
}
