/*
 * The baseline StreamController.watchForStall2 compares each poll against: when the last sample and
 * the last progress were taken, the buffered position and the bytes the network client had moved
 * then. isStalled moves the baseline forward whenever either the buffer or the byte count grew,
 * and reports a stall once neither has grown for STALL_MS.
 */
package app.update

class StallSampleState {
    var lastSample = 0L
    var lastElapsed = 0L
    var lastPosition = 0L
    var lastBytes = 0L

    fun isStalled(now: Long, bufferedPosition: Long, bytes: Long): Boolean {
        lastSample = now
        if (bufferedPosition > lastPosition || bytes > lastBytes) {
            lastPosition = bufferedPosition
            lastBytes = bytes
            lastElapsed = now
            return false
        }
        return now - lastElapsed >= STALL_MS
    }

    companion object {
        const val STALL_MS = 15_000L
    }
}
