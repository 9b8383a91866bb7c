/*
 * Loops once a second while the scope is active, updating the timer label. Once the deadline
 * passes on a resumed, non-expired activity, it refreshes when the guard's expiry reaches zero
 * seconds. expiryCheck holds the last handled expiry, so each expiry triggers at most one refresh.
 */
package app.ban

import android.os.SystemClock
import app.ads.SessionRegistry
import app.library.GuardController
import com.garvenix.orgs.ui.guard.BanActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.deadlinePoller(activity: BanActivity) {
    while (isActive) {
        activity.updateTimerLabel()
        val nowReal = SystemClock.elapsedRealtime()
        val effectiveDeadline = if (GuardController.isBanned) {
            // While banned, the deadline is pushed out to at least the time left until
            // lastCheckMillis. For example, 5000 ms ahead makes an overdue deadline now+5000. A
            // past lastCheckMillis adds nothing.
            activity.deadlineMillis.coerceAtLeast(
                nowReal + (SessionRegistry.lastCheckMillis - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
            )
        } else {
            activity.deadlineMillis
        }

        val server = activity.expiryCheck
        val ban = GuardController.expiry
        if (activity.resumed && !activity.expired && nowReal >= effectiveDeadline) {
            val banEnd = ban.expireElapsedMillis
            // A banEnd of zero or less means no expiry is set.
            if (banEnd > 0L && server.value != banEnd) {
                val remaining = ban.remainingSecondsAt(nowReal)
                if (remaining == 0L) {
                    // Remember the handled expiry so the refresh runs only once for it.
                    server.value = banEnd
                    activity.refreshDeadline(false)
                }
            }
        }
        delay(1000L)
    }
}
