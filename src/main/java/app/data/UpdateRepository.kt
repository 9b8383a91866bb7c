/*
 * Update requests for UpdateViewModel: fetches the descriptor from the public update origin
 * through the app's client, reads it with ResponseBodyReader and parses it with the descriptor
 * codec, and runs the APK download request through the same guarded slot. pendingCancel is that
 * slot, so cancelWork stops the call in flight.
 */
package app.data

import app.download.CallbackDispatcher
import app.update.FilterState
import app.update.ResponseBodyReader
import app.update.UpdateArtifact
import app.update.withGuardedCall
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response

internal class UpdateRepository : UpdateSession() {

    val pendingCancel: AtomicReference<Call?> get() = slot

    suspend fun fetchDescriptor(origin: String, panelOrigin: String): UpdateArtifact {
        val request = Request.Builder()
            .url(FilterState.descriptorRequestUrl(origin))
            .header("Accept", "application/json")
            .header("Cache-Control", "no-cache")
            .build()
        return withContext(Dispatchers.IO) {
            withGuardedCall(request, ResponseBodyReader(CallbackDispatcher(origin, panelOrigin)))
        } as UpdateArtifact
    }

    suspend fun executeGuarded(request: Request, handler: suspend (Response) -> Unit) {
        withGuardedCall(request, handler)
    }
}
