/*
 * Holds the per-account VIP flag and keeps it in step with SessionStore and the server. The flag
 * counts only while the key it was stored under matches the current account key, and every change
 * is pushed to AdManager (slots and listeners). syncSubscription fetches the subscription on a background
 * scope. A lock, a counter and a composite key let only the newest request for the current server,
 * generation and user write the result.
 */
package app.ads

import android.os.SystemClock
import app.library.SessionStore
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.ServerConfigManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.ArrayDeque
import java.util.concurrent.CancellationException

object VipAdState {
    @Volatile
    private var vipEnabled: Boolean = false

    @Volatile
    private var vipKeyValue: String = ""

    @Volatile
    var lastSyncTime: Long = 0

    @Volatile
    var lastEventTime: Long = 0

    /** When the last full-screen ad was shown (wall clock, ms). */
    @Volatile
    var lastAdShownAt: Long = 0

    private val lock = Any()
    val recentTimes = ArrayDeque<Long>()
    private var syncJob: Job? = null
    private var lastSyncKey: String = ""
    private var lastCompletedKey: String = ""
    private var lastSyncRealtime: Long = 0L
    private var syncCounter: Long = 0L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Returns false after an account switch until refreshVip or setVipEnabled records the new key.
     */
    fun isVipEnabled(): Boolean {
        val currentUserKey = SessionStore.accountKey("ads_vip_off")
        return vipEnabled && vipKeyValue == currentUserKey
    }

    fun refreshVip() {
        val key = SessionStore.accountKey("ads_vip_off")
        // Only a stored "1" enables VIP. A missing value or any other string reads as false.
        val newValue = SessionStore.getString(key, null) == "1"
        val changed = vipEnabled != newValue || vipKeyValue != key
        vipKeyValue = key
        vipEnabled = newValue
        if (changed) {
            AdManager.mainHandler.post { AdManager.onVipChanged() }
            // onVipChanged is posted to the main handler, while the listeners are notified directly on
            // the calling thread.
            AdManager.onVipStateChanged()
        }
    }

    fun setVipEnabled(value: Boolean) {
        // changed is computed before the fields are overwritten. The value is persisted as "1" or
        // "0" whether or not it changed.
        val changed = vipEnabled != value || vipKeyValue != SessionStore.accountKey("ads_vip_off")
        vipEnabled = value
        vipKeyValue = SessionStore.accountKey("ads_vip_off")
        SessionStore.putString(vipKeyValue, if (value) "1" else "0")
        if (changed) {
            AdManager.mainHandler.post { AdManager.onVipChanged() }
            AdManager.onVipStateChanged()
        }
    }

    /** VIP is the account's ads-off state ("ads_vip_off"): these are its names on the ads side. */
    fun isVip(): Boolean = isVipEnabled()

    fun setAdsDisabled(value: Boolean) = setVipEnabled(value)

    fun pruneTimestamps(now: Long) {
        val config = AdManager.config
        val intervalSec = config.force.interstitialCapSeconds
        // A window of zero or less falls back to one hour. For example, windowSeconds = 300 gives
        // 300,000 ms, so at now = 1,000,000 an entry at 600,000 is dropped and one at 800,000 is
        // kept. The loop stops at the first entry still inside the window.
        val interval = if (intervalSec > 0) intervalSec * 1000L else 3_600_000L
        while (recentTimes.isNotEmpty() && now - recentTimes.peekFirst() >= interval) {
            recentTimes.removeFirst()
        }
    }

    fun syncSubscription(force: Boolean) {
        val userId = SessionStore.sp.getString("user_id", "") ?: ""
        if (userId.isNotEmpty()) {
            val generation = SessionStore.sessionGeneration
            val key = currentKey()
            synchronized(lock) {
                if (force) {
                    // Bumping the counter makes any running job's token stale, so that job's
                    // result is dropped at the check inside it.
                    syncCounter++
                }
                // A sync for this key is still running.
                if (lastSyncKey == key) {
                    val running = syncJob
                    if (running != null && !running.isCompleted) {
                        if (force) {
                            // A forced call never starts a second job. It queues an unforced sync
                            // to run after the current job completes, provided the key is
                            // unchanged.
                            syncJob?.invokeOnCompletion {
                                if (key == currentKey()) {
                                    syncSubscription(false)
                                }
                            }
                        }
                        return
                    }
                }
                // Skip if this key was synced within the last minute.
                if (!force && lastCompletedKey == key) {
                    val elapsed = SystemClock.elapsedRealtime() - lastSyncRealtime
                    if (elapsed in 0..60_000L) {
                        return
                    }
                }
                val syncToken = syncCounter
                // The job is started lazily, so lastSyncKey and syncJob are recorded before its
                // body can run.
                val job = scope.launch(start = CoroutineStart.LAZY) block@{
                    val subscription = try {
                        RemoteRepository.getSubscriptionMe()
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so the coroutine can end. Any other fetch
                        // error, like a null subscription, ends the job without touching the VIP
                        // flag.
                        throw e
                    } catch (e: Exception) {
                        return@block
                    }
                    try {
                        if (subscription == null) {
                            return@block
                        }
                        synchronized(lock) {
                            // Drop the result if the account changed or a newer sync was requested.
                            if (key != currentKey() || syncToken != syncCounter) {
                                return@block
                            }
                            // The write goes through runIfCurrent with the generation captured
                            // when the call began. The completed key and time below are recorded
                            // either way.
                            SessionStore.runIfCurrentGeneration(generation) {
                                setVipEnabled(subscription.subscription.active && subscription.subscription.ads_off)
                            }
                            lastCompletedKey = key
                            lastSyncRealtime = SystemClock.elapsedRealtime()
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                    }
                }
                lastSyncKey = key
                syncJob = job
                job.start()
                return
            }
        }
        // With no stored user id, VIP is switched off and persisted as "0".
        setVipEnabled(false)
    }

    private fun currentKey(): String {
        // Changing the server, session generation or user id yields a new key. A new key starts a
        // fresh sync and makes the results of older syncs stale.
        return ServerConfigManager.apiConfig.getActiveHost() + "|" + SessionStore.sessionGeneration + "|" + (SessionStore.sp.getString("user_id", "") ?: "")
    }
}
