package app.diagnostics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Waits half a second, then runs [Diagnostics.runDelayed]. */
val delayedTask: suspend CoroutineScope.() -> Unit = {
    delay(500L)
    Diagnostics.runDelayed()
}
