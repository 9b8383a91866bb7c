/*
 * The asynchronous form of a selector request: the callback that gets its result or the error that
 * ended it.
 */
package app.selectorasync

import app.callbacks.ResultCallback

class ExecutorHolderAsync(private val callback: Callback) {
    interface Callback {
        fun onResult(result: Any?)

        fun onError(error: ResultCallback)
    }

    fun getCallback(): Callback = callback
}
