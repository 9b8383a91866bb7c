/*
 * Wraps the wait for PreparedHolder's result as a coroutine block.
 */
package app.download

import kotlinx.coroutines.CoroutineScope

fun downloadCoroutine(urlStr: PreparedHolder): suspend CoroutineScope.() -> Any? = { urlStr.result.await() }
