/*
 * A selector request: the callback that gets its result or the error that ended it.
 */
package app.selector

import app.callbacks.ResultCallback

class ExecutorHolder(private val callback: Callback) {
    interface Callback {
        fun onResult(result: Any?)

        fun onError(error: ResultCallback)
    }

    fun getCallback(): Callback = callback
}
