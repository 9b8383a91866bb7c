/*
 * Whether the lifecycle it observes is started: DialogLifecycleObserver's last kind sets started
 * on ON_START and clears it on ON_STOP.
 */
package app.lifecycle

class ForegroundTracker {
    @Volatile
    @JvmField
    var started = false
}
