/*
 * Wraps PreparedHolder's lock.execute() call as a coroutine block.
 */
package app.download

import kotlinx.coroutines.CoroutineScope

fun downloadCoroutine(urlStr: PreparedHolder): suspend CoroutineScope.() -> Any? = { urlStr.lock.execute() }
