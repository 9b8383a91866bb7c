/*
 * Cancellation handler for a coroutine waiting on an OkHttp call: cancelling the coroutine cancels
 * the call, so its connection is released.
 */
package app.util

import okhttp3.Call

class CancelRequest(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
