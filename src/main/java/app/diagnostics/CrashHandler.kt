/*
 * Uncaught-exception handler that runs the error callback at most once, then always passes the
 * crash on to the previous handler, or calls the fallback when there was none.
 */
package app.diagnostics

import java.util.concurrent.atomic.AtomicBoolean

class CrashHandler(
    private val previousHandler: Thread.UncaughtExceptionHandler?,
    private val onError: (Throwable) -> Any?,
    private val onFallback: () -> Any?
) : Thread.UncaughtExceptionHandler {
    private val handled = AtomicBoolean(false)

    override fun uncaughtException(thread: Thread, error: Throwable) {
        try {
            // compareAndSet lets only the first crash, from any thread, reach onError; later
            // crashes are only forwarded.
            if (this.handled.compareAndSet(false, true)) {
                // A failing error callback must not keep the crash from being passed on.
                runCatching { this.onError.invoke(error) }
            }
        } finally {
            if (this.previousHandler != null) {
                this.previousHandler.uncaughtException(thread, error)
            } else {
                this.onFallback.invoke()
            }
        }
    }
}
