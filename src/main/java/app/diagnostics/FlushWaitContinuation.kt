/*
 * Suspends until Diagnostics.eventChannel reports that its events were flushed.
 */
package app.diagnostics

internal object FlushWaitContinuation {
    suspend fun run() {
        Diagnostics.eventChannel.receive()
    }
}
