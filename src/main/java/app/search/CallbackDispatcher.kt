/*
 * Adapts several unrelated callbacks to one function object, with kind choosing both how target is
 * cast and what is done with the argument.
 */
package app.search

import app.base.FeedItem
import app.download.ExecutorHolder
import app.download.TaskWrapper
import app.events.Event
import app.work.ExecutorHolderAsync
import app.work.TaskWrapperAsync
import java.util.concurrent.CancellationException

class CallbackDispatcher(val kind: Int, val target: Any?) : Function1<Any?, Any?> {

    override fun invoke(value: Any?): Any? {
        return when (kind) {
            // The argument must be an IntRange, and the result is that slice of the target string.
            0 -> (target as String).substring(value as IntRange)
            1 -> {
                val event = value as Event
                val holder = target as ExecutorHolder
                // The event is not handled here; a TaskWrapper carrying it goes to the holder's
                // executor, and this branch returns Unit at once.
                holder.executor().execute(TaskWrapper(holder, event, 0))
                Unit
            }
            2 -> {
                val event = value as Event
                val holder = target as ExecutorHolderAsync
                holder.executor().execute(TaskWrapperAsync(holder, event, 0))
                Unit
            }
            // Checking identity first makes a collection that contains itself print a placeholder
            // instead of recursing forever.
            3 -> if (value === target as AbstractCollection<*>) "(this Collection)" else value.toString()
            else -> {
                val throwable = value as Throwable?
                val feedItem = target as FeedItem
                // A null throwable means normal completion, which requires the future to be done
                // already, or the call throws.
                if (throwable == null) {
                    if (!feedItem.future.isDone()) {
                        throw IllegalArgumentException("Failed requirement.")
                    }
                } else if (throwable is CancellationException) {
                    // Cancellation is passed on by cancelling the future with interruption rather
                    // than being recorded as a failure.
                    feedItem.future.cancel(true)
                } else {
                    val cause = throwable.cause
                    // The wrapped cause is preferred, so the future fails with the underlying
                    // error when there is one.
                    feedItem.future.setException(cause ?: throwable)
                }
                Unit
            }
        }
    }
}
