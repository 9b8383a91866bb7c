/*
 * Runs one background job chosen by an integer code: a DispatchTask is built with one of the
 * private TASK_ constants and, when run, takes exactly one branch of a when. The branches call
 * into shared singletons such as the DownloadService instance, CatalogUpdates,
 * ServerConfigManager, NetworkPolicyManager, SessionTracker and AdManager, so the task keeps no
 * state of its own beyond taskType. Several codes lead to the same action, and any code with no
 * branch of its own reloads the app-open and preloaded ads. Lists of callbacks are run one by one,
 * each in its own try, so one failing entry does not stop the rest.
 * Codes 12 and 14, a datatransport alarm-receiver touch and a token refresh on SessionTracker members that exist nowhere, that nothing builds, are not kept.
 */
package app.download

import app.ads.AdManager
import app.ads.AdManager2
import app.ads.SessionTracker
import app.ads.VipAdState
import kotlinx.coroutines.launch
import app.jobs.FetchVersionsJob
import app.jobs.MainActionTask
import app.network.policy.NetworkPolicyManager
import app.notifications.CatalogUpdates
import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver
import com.garvenix.orgs.data.download.DownloadService
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.garvenix.orgs.ui.MainActivity
import kotlin.random.Random

/**
 * taskType is fixed at construction, so the same instance takes the same branch every time it is
 * run.
 */
class DispatchTask(val taskType: Int) : Runnable {
    /**
     * Runs the task identified by the [taskType] constant. Task types
     * without a branch of their own reload the ads.
     */
    override fun run() {
        when (taskType) {
            TASK_TICK -> {
                // Because of the safe call, these three codes do nothing when no DownloadService
                // instance exists.
                DownloadService.instance?.resumeQueuedItems()
            }
            TASK_RESUME_QUEUE -> {
                DownloadService.instance?.resumeQueuedItems()
            }
            TASK_CONNECTIVITY -> {
                DownloadService.instance?.resumeQueuedItems()
            }
            TASK_REFRESH_CATALOG -> {
                CatalogUpdates.refresh()
            }
            TASK_FETCH_CONFIG -> {
                // With no listeners registered, the key comparison is skipped and no refresh
                // happens.
                if (CatalogUpdates.listeners.isNotEmpty()) {
                    val active = CatalogUpdates.activeKey
                    val current = ServerConfigManager.apiConfig.key()
                    // Listeners are notified only when the stored active key differs from the key
                    // of the current apiConfig, so equal keys leave everything as it is.
                    if (active != current) {
                        // The values are copied with toList before the loop, so a listener that
                        // adds or removes listeners during its call does not disturb this
                        // iteration.
                        for (listener in CatalogUpdates.listeners.values.toList()) {
                            // Each listener receives an empty string, and the catalog refresh runs
                            // only after all of them have been called.
                            listener("")
                        }
                        CatalogUpdates.refresh()
                    }
                }
            }
            TASK_FETCH_VERSIONS -> {
                try {
                    // runBlocking holds the thread running this task until FetchVersionsJob
                    // completes. The Boolean cast throws if the result is not a Boolean, and the
                    // catch below handles that case as well.
                    kotlinx.coroutines.runBlocking { FetchVersionsJob().run() } as Boolean
                } catch (t: Throwable) {
                    // Any failure of the fetch, including a failed cast, goes to d_2.n instead of
                    // escaping run().
                    Result.failure<Unit>(t)
                }
            }
            TASK_NOOP -> {
            }
            TASK_READY_COMPLETE -> {
                // Ready actions run in list order, and one that throws is passed to d_2.n while
                // the remaining actions still run.
                for (action in ServerConfigManager.readyActions) {
                    try {
                        action.run()
                    } catch (t: Throwable) {
                        Result.failure<Unit>(t)
                    }
                }
            }
            TASK_BOOM -> {
                throw NullPointerException()
            }
            // Three separate codes all just recompute the network policy.
            TASK_NETWORK_CHANGED -> NetworkPolicyManager.updatePolicy()
            TASK_LOCATION_ACQUIRED -> NetworkPolicyManager.updatePolicy()
            TASK_GEO_ACQUIRED -> NetworkPolicyManager.updatePolicy()
            TASK_ADS_NOTIFY -> {
                // Callbacks are isolated in the same way as the ready actions, so a callback that
                // throws does not stop the later ones.
                for (callback in AdManager2.callbacks) {
                    try {
                        callback.run()
                    } catch (t: Throwable) {
                        Result.failure<Unit>(t)
                    }
                }
            }
            TASK_ATTACH_ACTIVITY -> {
                val activity = AdManager.currentActivity()
                if (activity != null) {
                    AdManager.attachToActivity(activity)
                }
            }
            TASK_MAIN_ACTION -> {
                // The safe cast gives null for any activity that is not a MainActivity, so the
                // action runs only on a MainActivity.
                val activity = AdManager.currentActivity() as? MainActivity
                if (activity != null) {
                    // Posting to the decor view queues MainActionTask on that view's UI thread
                    // instead of running it on the thread that runs this task.
                    activity.window.decorView.post(MainActionTask(activity, 1))
                }
            }
            TASK_LOAD_APP_OPEN -> AdManager.instance.loadAppOpen()
            TASK_RELOAD_ADS -> {
                AdManager.instance.loadAppOpen()
                AdManager.instance.preload()
            }
            TASK_AD_CLEANUP -> {
                // Only VIP users get this cleanup; for everyone else the branch does nothing.
                if (VipAdState.isVip()) {
                    AdManager.adsEnabled = false
                    AdManager.loadedAd = null
                    val slots = AdManager.adSlots
                    // Copy the slot views under the lock, then update them outside of it
                    val groups = synchronized(slots) {
                        slots.keys.toList()
                    }
                    // Each slot is updated after ads are disabled and the loaded ad is cleared, so
                    // updateSlot already sees the new state.
                    for (group in groups) {
                        AdManager.updateSlot(group)
                    }
                }
            }
            else -> {
                // Any code not listed above, including negative ones, reloads ads in the same way
                // as TASK_RELOAD_ADS.
                AdManager.instance.loadAppOpen()
                AdManager.instance.preload()
            }
        }
    }


    /**
     * The codes 0 through 19 are each used once, and their order in this block does not follow
     * their values.
     */
    private companion object {

        private const val TASK_CONNECTIVITY = 1
        private const val TASK_REFRESH_CATALOG = 3
        private const val TASK_FETCH_CONFIG = 4
        private const val TASK_FETCH_VERSIONS = 5
        private const val TASK_NOOP = 6
        private const val TASK_BOOM = 8
        private const val TASK_READY_COMPLETE = 7
        private const val TASK_NETWORK_CHANGED = 9
        private const val TASK_LOCATION_ACQUIRED = 10
        private const val TASK_GEO_ACQUIRED = 11
        private const val TASK_RESUME_QUEUE = 0
        private const val TASK_TICK = 2

        private const val TASK_ADS_NOTIFY = 13
        private const val TASK_ATTACH_ACTIVITY = 15
        private const val TASK_MAIN_ACTION = 16
        private const val TASK_LOAD_APP_OPEN = 17
        private const val TASK_RELOAD_ADS = 18
        private const val TASK_AD_CLEANUP = 19
    }
}
