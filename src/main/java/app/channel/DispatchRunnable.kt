/*
 * Runs one of several deferred actions chosen by kind, most of them guarded by a version or owner
 * check so that work posted earlier is skipped once its target has moved on. Kind 0 excludes an ad
 * slot, 1 loads more list items, 2 reports a frame event, 3 marks ad playback on the player
 * screen, and any other value applies a server policy. target and payload are untyped and cast per
 * kind, so a kind that does not match its arguments throws ClassCastException.
 */
package app.channel

import androidx.media3.exoplayer.ExoPlayer
import app.ads.AdBackoff
import app.ads.AdSlot
import app.ads.PausedPlayback
import app.binding.ListScreenBinding
import app.channelfilter.ChannelDirectoryFragment
import app.network.policy.NetworkPolicyManager as PolicyManager
import app.network.policy.Binding as PolicyOwner
import app.policy.PolicySource
import app.policy.ServerPolicy
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView
import com.garvenix.orgs.ui.player.PlayerActivity
import C6.B0_2

class DispatchRunnable(
    val target: Any?,
    val version: Long,
    val payload: Any?,
    val kind: Int
) : Runnable {

    /**
     * Takes payload before version and stores the same state as the primary constructor.
     */
    constructor(target: Any?, payload: Any?, version: Long, kind: Int) : this(target, version, payload, kind)

    override fun run() {
        when (kind) {

            0 -> {
                // Exclude the ad slot only if the controller is still on the scheduled version.
                val controller = target as AdController
                // version is compared with counter.version, which changePlacement, tryFinish and
                // release increment, so the exclusion is skipped after any of those calls.
                if (!controller.finished && version == controller.counter.version) {
                    (controller.session.backoff as AdBackoff).excludeIndex((payload as AdSlot).index)
                }
            }

            1 -> {
                // Load more when the list is still current and cannot scroll further.
                val adapter = target as ChannelDirectoryFragment
                if (adapter.isCurrentRequest(version)) {
                    val holder = payload as ListScreenBinding
                    // The identity check skips the action if the controller now holds a different
                    // binding.
                    if (adapter.binding === holder) {
                        // Cleared whether or not a load follows.
                        adapter.prefetchScheduled = false
                        if (
                            adapter.loadAttempts == 0 &&
                            !adapter.loadingInProgress &&
                            !(holder.recycler as FocusSafeRecyclerView).canScrollVertically(1)
                        ) {
                            adapter.loadMoreChannels(false)
                        }
                    }
                }
            }

            2 -> {
                // Report the first rendered frame to analytics and, for the current output, to listeners.
                val dispatcher = target as D2.e_2
                val player = (dispatcher.J as M0.B_2).H
                val analytics = player.Y
                val eventTime = analytics.v()
                analytics.D(eventTime, 26, B0_2(eventTime, payload, version))
                if (player.z0 === payload) {
                    player.S.f(26, A1.q_2(18))
                }
            }

            3 -> {
                val activity = target as PlayerActivity
                val player = payload as ExoPlayer

                activity.isAdPlaying = true
                activity.isPaused = true
                val playing = player.isPlaying
                // version and player are recorded only when the player is playing, and otherwise the
                // field is cleared.
                activity.mediaSession2.H =
                    if (playing) PausedPlayback(version, player) else null
                activity.hideControlsViews()
                player.pause()
            }

            else -> {
                // Apply the policy only if the owner is still the current one.
                val current = PolicyManager.currentBinding()
                val owner = target as PolicyOwner
                // Compared with equals rather than by identity, unlike the binding check in kind
                // 1.
                if (owner == current) {
                    PolicyManager.cachedServerPolicy = ServerPolicy(payload as PolicySource, owner, version)
                    PolicyManager.updatePolicy()
                }
            }
        }
    }
}
