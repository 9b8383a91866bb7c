/*
 * Suspends until the deferred completes, then returns its value or rethrows its failure.
 */
package app.download2

import kotlinx.coroutines.Deferred

suspend fun <T> startCoroutine(collector: Deferred<T>): T {
    return collector.await()
}
