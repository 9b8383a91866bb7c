package app.media

import android.os.Bundle
import java.util.concurrent.atomic.AtomicReference

/**
 * Receives the trigger URIs the measurement service answers with, stores them in [reference] and
 * wakes whoever waits on it.
 */
class TriggerUrisCallback(private val client: ServiceClient, private val reference: AtomicReference<*>) {
    fun onTriggerUris(uris: Bundle?) {
        synchronized(reference) {
            @Suppress("UNCHECKED_CAST")
            (reference as AtomicReference<Any?>).set(uris)
            client.owner.logger.verbose.writeWith(uris?.size() ?: 0, "[sgtm] Got trigger URIs")
            (reference as java.lang.Object).notifyAll()
        }
    }
}
