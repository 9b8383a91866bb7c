/*
 * One device playback session of a stream: the lease the catalogue granted for it (see
 * DevicePlaybackLease). remainingLeaseMillis tells how long the lease still holds, 0 once it has
 * run out or the session is closed; close ends the session.
 */
package app.panel

import java.io.Closeable

class PlaybackSession(
    val lease: DevicePlaybackLease,
    private val clock: () -> Long = System::currentTimeMillis,
) : Closeable {
    @Volatile
    var closed = false
        private set

    fun remainingLeaseMillis(): Long = if (closed) 0L else maxOf(0L, lease.expiresAtMs - clock())

    override fun close() {
        closed = true
    }
}
