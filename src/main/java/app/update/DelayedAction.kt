package app.update

import kotlinx.coroutines.CoroutineScope

/** Runs [body] for the job [id]. */
internal fun delayedAction(id: Long, body: suspend (Long) -> Unit): suspend CoroutineScope.() -> Unit = {
    body(id)
}
