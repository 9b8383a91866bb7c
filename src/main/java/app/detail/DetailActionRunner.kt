/*
 * Runs deferred work for DetailActivity, chosen by kind: starting the playback preparation
 * requested by the intent, loading ads, or loading the visible episode pages.
 */
package app.detail

import app.jobs.ActivityLauncher
import com.garvenix.orgs.ui.detail.DetailActivity

class DetailActionRunner(
    private val activity: DetailActivity,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // Starts the playback requested by the launching intent once the screen is ready for it.
                val act = activity
                if (!act.isFinishing && !act.isDestroyed) {
                    val pending = act.prepareParam
                    val resumed = act.screenResumed
                    val sameKey = act.pendingContentGuard == DetailActivity.contentGuard()
                    // Preparation starts only when it is enabled, still pending, the screen is
                    // resumed and the loaded key matches; clearing pendingPrepare first means a
                    // later run will not start it again.
                    if (act.loadState.ready && pending && resumed && sameKey) {
                        act.prepareParam = false
                        // Missing extras fall back to empty strings, a start of -1 and a carry_on
                        // of false.
                        ActivityLauncher.startPreparation(
                            act,
                            act.postId,
                            act.intent.getStringExtra("prepare_episode") ?: "",
                            act.intent.getStringExtra("prefill_title") ?: "",
                            act.intent.getStringExtra("prefill_image") ?: "",
                            act.intent.getIntExtra("prepare_start", -1),
                            act.intent.getBooleanExtra("prepare_carry_on", false),
                            act.intent.getStringExtra("prepare_quality") ?: "",
                        )
                    }
                }
            }

            // Kinds 1 and 3, and any unknown kind, all load the visible episode pages.
            1 -> {
                activity.loadVisibleEpisodePages()
            }

            2 -> {
                activity.showDetailAds()
            }

            3 -> {
                activity.loadVisibleEpisodePages()
            }

            else -> {
                activity.loadVisibleEpisodePages()
            }
        }
    }
}
