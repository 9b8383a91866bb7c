/*
 * Runs one of several deferred actions chosen by kind, most of them guarded by a version or owner
 * check so that work posted earlier is skipped once its target has moved on. Kind 0 excludes an ad
 * slot, 1 loads more list items, 2 reports a frame event, 3 marks ad playback on the player
 * screen, and any other value applies a server policy. target and payload are untyped and cast per
 * kind, so a kind that does not match its arguments throws ClassCastException.
 * Kind 2 (a copy of ExoPlayer's analytics internals), kind 3 and the policy default (another
 * version of the player's ad pause and of NetworkPolicyManager; nothing builds them) are not kept.
 */
package app.channel

import app.ads.AdBackoff
import app.ads.AdSlot
import app.binding.ListScreenBinding
import app.channelfilter.ChannelDirectoryFragment
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView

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
        }
    }
}
