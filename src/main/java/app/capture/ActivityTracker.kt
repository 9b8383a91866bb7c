/*
 * Routes Android activity lifecycle events to one of three shared singletons, picked once by mode:
 * 0 tracks SupportReport's current activity and error records, 1 drives NetworkPolicyManager, and
 * any other value feeds AdManager and SessionTracker. Every callback switches on the same mode, so
 * an instance only ever touches its own singleton's state, and covering all three needs one
 * registered instance per mode. Activities are held through WeakReference and cleared on pause,
 * stop or destroy only when the reference still points at the departing activity, so an older
 * activity's teardown never wipes a newer one's reference.
 */
package app.capture

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.ads.AdManager
import app.ads.SessionTracker
import app.network.policy.NetworkPolicyManager
import java.lang.ref.WeakReference
import kotlin.random.Random

/**
 * Lifecycle callbacks for one of three trackers, chosen by [mode]:
 * 0 for issue capture, 1 for the network policy, any other value for ads.
 */
class ActivityTracker(val mode: Int) : Application.ActivityLifecycleCallbacks {

    /**
     * Only the ads mode reacts to creation; modes 0 and 1 wait for resume.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        when (mode) {
            0 -> {} // no-op
            1 -> {}  // no-op
            else -> AdManager.onActivityClosed(activity)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        when (mode) {
            0 -> {} // no-op
            1 -> {}  // no-op
            else -> {
                if (activity.javaClass.name.startsWith("com.garvenix.orgs.")) {
                    SessionTracker.startedActivities.add(activity)
                    // Only the first start after the started set was empty flips to foreground and
                    // schedules a check; later starts just join the set.
                    if (!SessionTracker.foreground) {
                        SessionTracker.foreground = true
                        SessionTracker.transitionHandled = false
                        SessionTracker.transitionReason = "unknown"
                        // Random delay between 1000 and 8000 ms
                        SessionTracker.scheduleCheck(Random.nextLong(1000L, 8001L))
                    }
                }
                // Start sets currentActivity but not activityRef; resume sets both, and pause
                // clears only activityRef.
                AdManager.currentActivity = WeakReference(activity)
                AdManager.onActivityClosed(activity)
                AdManager.showAppOpenOnResume(activity)
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        when (mode) {
            0 -> {
                SupportReport.currentActivity = WeakReference(activity)
            }
            1 -> {
                // Only activities whose class name starts with this prefix become the policy's
                // current activity; others leave the previous reference in place.
                if (activity.javaClass.name.startsWith("com.garvenix.orgs.")) {
                    NetworkPolicyManager.currentActivity = WeakReference(activity)
                    NetworkPolicyManager.policyActivityShown = false
                    // Any pending retryRunnable is dropped before the policy is evaluated for the
                    // newly resumed activity.
                    NetworkPolicyManager.mainHandler.removeCallbacks(NetworkPolicyManager.retryRunnable)
                    // Exempt activities still become current but do not trigger updatePolicy.
                    if (!NetworkPolicyManager.isExemptActivity(activity)) {
                        NetworkPolicyManager.updatePolicy()
                    }
                }
            }
            else -> {
                AdManager.activityRef = WeakReference(activity)
                AdManager.currentActivity = WeakReference(activity)
                AdManager.onActivityClosed(activity)
                AdManager.showAppOpenOnResume(activity)
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        when (mode) {
            0 -> {
                // The identity check keeps a late pause of an older activity from clearing a newer
                // activity's reference.
                if (SupportReport.currentActivity.get() == activity) {
                    SupportReport.currentActivity.clear()
                }
            }
            1 -> {
                if (NetworkPolicyManager.currentActivity.get() == activity) {
                    NetworkPolicyManager.currentActivity.clear()
                    NetworkPolicyManager.mainHandler.removeCallbacks(NetworkPolicyManager.retryRunnable)
                    NetworkPolicyManager.onBlockedDismissCallback.invoke()
                    // Nulling pendingProbeGeneration and bumping requestSeq leave any earlier
                    // request tagged with an outdated sequence, and lastProbeTimeMs is reset to 0.
                    NetworkPolicyManager.pendingProbeGeneration = null
                    NetworkPolicyManager.requestSeq++
                    NetworkPolicyManager.lastProbeTimeMs = 0L
                }
            }
            else -> {
                if (AdManager.activityRef?.get() == activity) AdManager.activityRef = null
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        when (mode) {
            0 -> {} // no-op
            1 -> {}  // no-op
            else -> {
                val started = SessionTracker.startedActivities
                started.remove(activity)
                // Example: with A and B started, stopping A leaves B and changes nothing; stopping
                // B empties the set, marks background with reason lifecycle, cancels any queued
                // checkRunnable and schedules a check with no delay.
                if (started.isEmpty()) {
                    SessionTracker.foreground = false
                    SessionTracker.transitionHandled = false
                    SessionTracker.transitionReason = "lifecycle"
                    SessionTracker.checkScheduled = false
                    SessionTracker.checkScheduledAtMs = 0L
                    SessionTracker.handler.removeCallbacks(SessionTracker.checkRunnable)
                    SessionTracker.scheduleCheck(0L)
                }
                // currentActivityOrNull is compared so only the stopping activity's own entry is
                // cleared.
                if (AdManager.currentActivityOrNull() == activity) {
                    AdManager.currentActivity = null
                }
            }
        }
    }

    /**
     * No mode keeps anything in saved instance state.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        when (mode) {
            0 -> removeActivity(activity)
            1 -> {
                if (NetworkPolicyManager.currentActivity.get() == activity) {
                    NetworkPolicyManager.currentActivity.clear()
                }
            }
            else -> {
                if (AdManager.activityRef?.get() == activity) AdManager.activityRef = null
                if (AdManager.currentActivityOrNull() == activity) AdManager.currentActivity = null
                // Collect the slots under the lock, clear them after releasing it
                val entries = synchronized(AdManager.adSlots) {
                    // A slot is selected when its activityRef points at the destroyed activity;
                    // the keys, not the slots, are passed on to clearContainer.
                    AdManager.adSlots.entries
                        .filter { (_, s) -> s.activityRef.get() == activity }
                        .map { it.key }
                }
                for (container in entries) {
                    AdManager.clearContainer(container)
                }
            }
        }
    }

    private fun removeActivity(activity: Activity) {
        // errorRecords is keyed by activity and locked on itself, matching other access to the
        // same map.
        synchronized(SupportReport.errorRecords) { SupportReport.errorRecords.remove(activity) }
    }
}
