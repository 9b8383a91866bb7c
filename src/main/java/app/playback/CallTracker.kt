/*
 * Removes each ended or failed call from the client's active-call set, holding the client's lock
 * so that concurrent callbacks see consistent state.
 */
package app.playback

import okhttp3.Call
import okhttp3.EventListener
import java.io.IOException

class CallTracker(private val client: RuleHttpClient) : EventListener() {
    override fun callEnd(call: Call) {
        synchronized(client.lock) { client.activeCalls.remove(call) }
    }

    override fun callFailed(call: Call, e: IOException) {
        synchronized(client.lock) { client.activeCalls.remove(call) }
    }
}
