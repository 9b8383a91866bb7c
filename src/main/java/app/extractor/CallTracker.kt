/*
 * The HTTP calls of one extraction: the first request and every follow-up call a fetch plan makes.
 * cancelAll cancels each call tracked so far and any call tracked afterwards; release forgets the
 * calls once the extraction is over, without cancelling them. StreamResolver cancels through it
 * when its coroutine is cancelled, and DownloadService releases it after its synchronous fetch.
 */
package app.extractor

import okhttp3.Call

class CallTracker {
    private val calls = LinkedHashSet<Call>()

    @Volatile
    var cancelled = false
        private set

    fun track(call: Call) {
        val cancelNow = synchronized(calls) {
            if (!cancelled) calls.add(call)
            cancelled
        }
        if (cancelNow) call.cancel()
    }

    fun cancelAll() {
        val tracked = synchronized(calls) {
            cancelled = true
            val snapshot = calls.toList()
            calls.clear()
            snapshot
        }
        for (call in tracked) {
            call.cancel()
        }
    }

    fun release() {
        synchronized(calls) { calls.clear() }
    }
}
