/*
 * Closes the response when a continuation that was cancelled receives it, ignoring the cause and
 * the context.
 */
package app.update

import kotlin.coroutines.CoroutineContext
import okhttp3.Response

internal val ResponseCloser: (Throwable, Response, CoroutineContext) -> Unit = { _, res, _ -> res.close() }
