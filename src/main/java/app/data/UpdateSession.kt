/*
 * The HTTP side of one update session: the client its calls go through and the slot that holds the
 * one call allowed to run at a time (withGuardedCall claims and releases it).
 */
package app.data

import com.garvenix.orgs.data.remote.ApiClient
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Call
import okhttp3.OkHttpClient

open class UpdateSession(val client: OkHttpClient = ApiClient.httpClient()) {
    val slot = AtomicReference<Call?>(null)
}
