/*
 * The host of launched permission requests (TrackerController's permission arm): the requests
 * waiting for their results, first launched first, and the store that finds a request's owner by
 * its key.
 */
package host

import java.util.ArrayDeque

class BoxWriter(
    val store: Store,
) {
    val pendingRequests = ArrayDeque<RetryViewHolder>()

    fun interface Store {
        fun find(key: String): Any?
    }
}

/** One launched permission request: the key of the owner that asked and its request code. */
class RetryViewHolder(val key: String, val requestCode: Int)
