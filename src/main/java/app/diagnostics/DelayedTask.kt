package app.diagnostics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Waits half a second, then runs [Diagnostics.runDelayed]. */
val delayedTask: suspend CoroutineScope.() -> Unit = {
    delay(500L)
    Diagnostics.runDelayed()
}

/** The merged-lambda form Diagnostics launches: tag 2, with no handler, is [delayedTask]. */
@Suppress("UNUSED_PARAMETER")
fun DelayedTask(tag: Int, handler: Any?): suspend CoroutineScope.() -> Unit = delayedTask
