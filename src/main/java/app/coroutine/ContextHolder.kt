/*
 * Wraps a coroutine context as a closeable scope; closing it cancels all work running in that
 * context.
 */
package app.coroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

class ContextHolder(override val coroutineContext: CoroutineContext) : AutoCloseable, CoroutineScope {
    override fun close() { coroutineContext.cancel() }
}
