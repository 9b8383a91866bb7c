/*
 * Acts as a completion callback that receives a failure or null. On success it completes the
 * pending result with the source's result. On cancellation or any other failure it sets cancelled,
 * then cancels or fails the state's future, and clears value, future and callback only if that
 * call returns true.
 */
package app.concurrent

import app.base.ResultSource
import app.futures.PendingResult
import java.util.concurrent.CancellationException

/**
 * Callback listener that finalizes a pending result once it's complete or an exception occurs.
 */
class FutureCancelListener(
    private val state: PendingResult,
    private val source: ResultSource
) : Function1<Throwable?, Unit> {

    /**
     * Invoked when the source completes, with its failure or null on success.
     */
    override fun invoke(error: Throwable?) {
        if (error == null) {
            // Complete the pending result with the successful result.
            state.complete(source.result())
        } else if (error is CancellationException) {
            // Mark the state as cancelled and stop the future.
            state.cancelled = true
            val future = state.future
            // A false return from cancel(true) leaves value, future and callback as they were,
            // though cancelled stays set.
            if (future != null && future.delegate.cancel(true)) {
                state.value = null
                state.future = null
                state.callback = null
            }
        } else {
            // Flag the state and complete the future with the exception.
            state.cancelled = true
            val future = state.future
            // A null future, or a false return, skips the clearing step.
            if (future != null && future.delegate.completeExceptionally(error)) {
                state.value = null
                state.future = null
                state.callback = null
            }
        }
    }
}
