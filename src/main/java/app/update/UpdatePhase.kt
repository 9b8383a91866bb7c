/*
 * The phase of an update run. InternalUpdateActivity picks its message and primary label by the
 * ordinal: 0 checking, 1 downloading, 2 verifying, 3 ready, 4 available (nothing running, or a
 * partial download that can be continued), 5 failed, 6 installing.
 */
package app.update

enum class UpdatePhase {
    CHECKING,
    DOWNLOADING,
    VERIFYING,
    READY,
    PAUSED,
    ERROR,
    INSTALLING;

    companion object {
        /** No run has produced a state yet; shown like a paused run, as an update available. */
        val IDLE: UpdatePhase get() = PAUSED
    }
}
