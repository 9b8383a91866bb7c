package app.future

import com.google.common.util.concurrent.ListenableFuture
import androidx.work.impl.utils.futures.SettableFuture
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import java.util.concurrent.CancellationException

/** Hands a coroutine's result to Java callers as a ListenableFuture. */
object FutureAdapter {
    @OptIn(ExperimentalCoroutinesApi::class)
    fun <T> toFuture(deferred: Deferred<T>): ListenableFuture<T> {
        val future = SettableFuture.create<T>()
        deferred.invokeOnCompletion { error ->
            when (error) {
                null -> future.set(deferred.getCompleted())
                is CancellationException -> future.cancel(false)
                else -> future.setException(error)
            }
        }
        // Cancelling the future cancels the work it waits for.
        future.addListener({ if (future.isCancelled) deferred.cancel() }, Runnable::run)
        return future
    }
}
