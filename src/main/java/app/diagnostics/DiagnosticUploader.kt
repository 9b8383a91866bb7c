/*
 * The upload step of the report loop (Diagnostics.persistHook): under one lock, so the jobs that
 * run the loop never send twice, it freezes a batch of the store for the current owner, sends it
 * through Diagnostics.uploadDiagnostics, then acknowledges it or backs off, and persists the store.
 */
package app.diagnostics

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DiagnosticUploader(
    private val store: EventBatchStore,
    private val lock: Mutex,
    private val clock: () -> Long,
    private val persist: () -> Unit,
) {
    suspend fun awaitSync() {
        lock.withLock {
            // No owner (no https origin, or no identity yet) sends nothing and leaves the store.
            val owner = Diagnostics.buildOwner() ?: return
            val batch = store.buildBatch(owner, clock())
            if (batch != null) {
                if (Diagnostics.uploadDiagnostics(batch, owner)) store.acknowledge(batch, clock())
                else store.scheduleRetry(clock())
            }
            persist()
        }
    }
}
