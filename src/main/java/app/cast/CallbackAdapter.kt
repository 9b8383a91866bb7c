/*
 * One function value serves three callbacks, chosen by kind: route registration and error
 * reporting for a CastDevicePicker, and a delayed restart for a StreamController. Each acts only
 * while the stamp captured at creation still matches the owner's current session or generation, so
 * late callbacks do nothing.
 */
package app.cast

import androidx.mediarouter.media.MediaRouter
import app.playback.JobStarter
import app.playback.StreamController
import android.os.SystemClock
import kotlinx.coroutines.launch

class CallbackAdapter(val owner: Any, val stamp: Long, val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any = when (kind) {
        // registers the route callback while the session is still current
        0 -> Unit.also {
            val owner = owner as CastDevicePicker
            if (owner.isCurrentSession(stamp)) {
                runCatching {
                    val router = MediaRouter.getInstance(owner.activity)
                    owner.mediaRouter = router
                    router.addCallback(owner.routeSelector, owner.routeCallbackListener, 5)

                    owner.updateRoutes()
                }.exceptionOrNull()?.let { owner.handleError(it, stamp) }
            }
        }
        // error callback
        1 -> Unit.also { (owner as CastDevicePicker).handleError(value as Exception, stamp) }
        // rate limited: records the retry time (leaseExpiryMs) and code 429, then starts the job
        else -> (owner as StreamController).let {
            if (!it.released && (stamp == it.generation)) {
                // value is a delay in milliseconds added to the monotonic clock, so 3000 at
                // elapsed time 10000 gives 13000.
                it.leaseExpiryMs = SystemClock.elapsedRealtime() + (value as Long)
                it.lastErrorCode = 429
                it.scope.launch { JobStarter(it, stamp, null).invokeSuspend(Unit) }
            }
        }
    }
}
