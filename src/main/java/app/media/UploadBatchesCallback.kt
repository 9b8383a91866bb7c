package app.media

import java.util.concurrent.atomic.AtomicReference

/**
 * Receives the upload batches the measurement service answers with, stores them in [reference]
 * and wakes whoever waits on it.
 */
class UploadBatchesCallback(private val client: ServiceClient, private val reference: AtomicReference<*>) {
    fun onUploadBatches(batches: List<*>) {
        synchronized(reference) {
            @Suppress("UNCHECKED_CAST")
            (reference as AtomicReference<Any?>).set(batches)
            client.owner.logger.verbose.writeWith(batches.size, "[sgtm] Got upload batches from service. count")
            (reference as java.lang.Object).notifyAll()
        }
    }
}
