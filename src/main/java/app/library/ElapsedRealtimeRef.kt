/*
 * The clock TrackerController.isWithinTenSeconds reads: elapsed real time in milliseconds.
 */
package app.library

import android.os.SystemClock

object ElapsedRealtimeRef {
    @JvmField
    var provider: () -> Any = { SystemClock.elapsedRealtime() }
}
