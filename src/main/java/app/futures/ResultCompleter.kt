/*
 * The completing side of a future someone waits on: the first complete settles it, later ones are
 * ignored.
 */
package app.futures

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

class ResultCompleter {
    private val future = CompletableFuture<Any?>()

    fun complete(value: Any?): Boolean = future.complete(value)

    fun future(): Future<Any?> = future
}
