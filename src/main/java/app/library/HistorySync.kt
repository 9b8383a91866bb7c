/*
 * Keeps each user's watch history, its retention policy and a queue of pending operations in
 * shared preferences, and sends that queue to RemoteRepository. The public mutators change local
 * state under lock, append an operation, notify listeners and then call scheduleSync. scheduleSync
 * starts at most one coroutine per Owner. That coroutine imports local history once, sends the
 * queue in batches until it is empty, fetches the server state and replays any still-queued
 * operations on top of it. Deletions raise a per-user epoch, so playback tokens taken earlier stop
 * validating.
 */
package app.library

import app.playback.OverlayDrawable
import app.prefs.PreferenceEditor
import app.util.JsonConverter
import com.garvenix.orgs.data.Library
import com.garvenix.orgs.data.remote.RemoteRepository
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Every preference read-modify-write goes through lock, so appendOperation and saveState never
 * interleave. The suspending network calls in syncHistory run outside the lock.
 */
internal object HistorySync {
    /**
     * These base keys are always passed through the owner's pk before any preference
     * access.
     */
    private const val policyKey = "history_policy_v1"
    private const val opsKey = "history_ops_v1"
    private const val importedKey = "history_imported_v1"
    private const val deletedKey = "history_playback_deleted_v1"
    private const val epochKey = "history_playback_epoch_v1"
    private const val clearKey = "history_playback_clear_v1"
    private const val lastSyncKey = "history_last_sync_v1"
    internal val lock = Any()
    private val mutex = Mutex()
    private val json = JsonConverter()
    /**
     * SupervisorJob keeps one failing sync coroutine from cancelling the scope or other syncs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * CopyOnWriteArrayList lets callbacks be added or removed while notifyListeners iterates.
     */
    val listeners = CopyOnWriteArrayList<() -> Unit>()
    /**
     * Holds the owners whose sync coroutine is running and is guarded by lock.
     */
    private val activeSessions = HashSet<Owner>()
    /**
     * syncing is true while syncHistory runs for the current user. pendingResync is set after a
     * failed sync and cleared when the next one starts.
     */
    @Volatile var syncing = false
        private set
    @Volatile var pendingResync = false
        private set

    fun getPolicy(): State = synchronized(lock) { readPolicy(currentSession()) }

    fun getPlaybackToken(): OverlayDrawable = synchronized(lock) {
        val owner = currentSession()
        // A missing or non-numeric epoch reads as 0.
        val epoch = SessionStore.sp.getString(owner.pk(epochKey), "0")?.toLongOrNull() ?: 0L
        OverlayDrawable(owner.id, owner.generation, epoch)
    }

    fun isPlaybackTokenValid(token: OverlayDrawable, postId: String): Boolean = synchronized(lock) {
        val owner = currentSession()
        // A token taken before a user switch or a session generation change never validates.
        if (token.userId != owner.id || token.generation != owner.generation) return@synchronized false
        val policy = readPolicy(owner)
        if (!policy.enabled) return@synchronized false
        val clearedAt = SessionStore.sp.getString(owner.pk(clearKey), "0")?.toLongOrNull() ?: 0L
        val deletedAt = readDeletedIds(owner)[postId] ?: 0L
        // Suppose a token holds at = 3 and removeItems later marks post A with epoch 4. The token
        // then fails for A but still passes for other posts, unless a clear epoch above 3 exists.
        token.at >= clearedAt && token.at >= deletedAt
    }

    /**
     * The action runs while holding the reentrant monitor, so it may call back into HistorySync on
     * the same thread.
     */
    fun runIfEnabled(action: () -> Unit) = synchronized(lock) {
        if (readPolicy(currentSession()).enabled) action()
    }

    fun setPolicy(days: Int, enabled: Boolean) {
        // Any other value throws IllegalArgumentException before any state changes.
        require(days in listOf(0, 7, 30, 90))
        synchronized(lock) {
            val owner = currentSession()
            val policy = readPolicy(owner).copy(enabled = enabled, retentionDays = days)
            // saveState reapplies the new retention to the stored history, so shortening the days
            // drops older entries at once.
            saveState(owner, policy, readLibraryHistory(owner))
            appendOperation(owner, Operation(op = "settings", enabled = enabled, retentionDays = days))
            LibraryStorage.pruneOldProgress(days, owner.pk("lib_progress_v1"))
        }
        // Listeners and sync start run after the lock is released.
        notifyListeners()
        scheduleSync()
    }

    fun removeItems(ids: Collection<String>) {
        // Blank and duplicate ids are dropped. An empty result returns without notifying or
        // syncing.
        val cleanIds = ids.filter { !it.isBlank() }.distinct()
        if (cleanIds.isEmpty()) return
        synchronized(lock) {
            val owner = currentSession()
            val current = readLibraryHistory(owner).filterNot { it.id in cleanIds }
            saveState(owner, readPolicy(owner), current)
            // 250 ids become three operations of 120, 120 and 10 ids, each stamped with its own
            // time.
            cleanIds.chunked(120).forEach { chunk ->
                appendOperation(owner, Operation(op = "remove", at = System.currentTimeMillis(), post_ids = chunk))
            }
            // Raising the epoch here makes existing playback tokens fail isPlaybackTokenValid for
            // these ids.
            recordDeletions(owner, cleanIds)
            LibraryStorage.clearProgressFor(owner.prefKey, cleanIds.toSet())
        }
        notifyListeners()
        scheduleSync()
    }

    /**
     * Clears the current owner's whole history: the stored entries, every playback token (through
     * a clear epoch) and the watch progress, and queues a "clear" operation for the server. Like
     * removeItems, listeners and the sync start run after the lock is released; onDone runs last.
     */
    fun clearLibrary(onDone: () -> Unit = {}) {
        synchronized(lock) {
            val owner = currentSession()
            saveState(owner, readPolicy(owner), emptyList())
            appendOperation(owner, Operation(op = "clear", at = System.currentTimeMillis()))
            recordDeletions(owner, null)
            LibraryStorage.clearProgressFor(owner.prefKey, null)
        }
        notifyListeners()
        scheduleSync()
        onDone()
    }

    fun scheduleSync() {
        val owner = currentSession()
        // With no user id there is nothing to sync, so both flags are reset and listeners still
        // hear about it.
        if (owner.id.isBlank()) {
            syncing = false
            pendingResync = false
            notifyListeners()
            return
        }
        // HashSet.add returns false when the owner is already present, so a second call simply
        // returns. Operations appended meanwhile are sent only if the running loop reads them
        // before it finds the queue empty.
        val start = synchronized(lock) { activeSessions.add(owner) }
        if (!start) return
        scope.launch {
            try {
                syncHistory(owner)
            } finally {
                // This runs on failure or cancellation too, so a later call can start a new sync.
                synchronized(lock) { activeSessions.remove(owner) }
            }
        }
    }

    private suspend fun syncHistory(owner: Owner) {
        // The user check is repeated after each suspension, so a user switch abandons the work
        // without writing the old owner's state.
        if (!owner.isCurrentUser()) return
        syncing = true
        pendingResync = false
        notifyListeners()
        try {
            val remote = RemoteRepository.historyState() ?: error("history_unavailable")
            if (!owner.isCurrentUser()) return
            synchronized(lock) {
                // One-time import of local history into the operation log when the server has none yet.
                if (!remote.initialized && SessionStore.sp.getString(owner.pk(importedKey), null) != "1") {
                    val operations = readOperations(owner)
                    // hidden holds post ids already queued as record operations, so the import
                    // skips them. Imported records are placed ahead of the queued operations.
                    val hidden = operations.filter { it.op == "record" }.map { it.post_id }.toSet()
                    val initialOperations = readLibraryHistory(owner)
                        .filterNot { it.id in hidden }
                        .map { Operation(op = "record", post_id = it.id, at = it.at) }
                    val prefs = SessionStore.sp
                    prefs.edit()
                        .putString(owner.pk(opsKey), json.toJson(initialOperations + operations))
                        .apply()
                    prefs.edit()
                        .putString(owner.pk(importedKey), "1")
                        .apply()
                }
            }
            var finalState: State? = null
            while (true) {
                val batch = if (!owner.isCurrentUser()) emptyList() else synchronized(lock) {
                    // Only the first 50 queued operations are sent per request. After a user
                    // switch the batch is empty and the loop falls through to the state fetch.
                    readOperations(owner).take(50)
                }
                if (batch.isNotEmpty()) {
                    val committed = RemoteRepository.applyHistory(json.toJson(batch))
                    // A rejected batch throws, so the queue stays untouched and pendingResync is
                    // set for a later retry.
                    if (!committed) error("history_pending")
                    if (!owner.isCurrentUser()) return
                    synchronized(lock) {
                        // Removal matches requestId rather than list position, so operations
                        // appended during the request stay queued.
                        val committedIds = batch.map { it.request_id }.toSet()
                        val remaining = readOperations(owner).filterNot { it.request_id in committedIds }
                        SessionStore.sp.edit()
                            .putString(owner.pk(opsKey), json.toJson(remaining))
                            .apply()
                    }
                    continue
                }
                val drained = RemoteRepository.historyState() ?: error("history_unavailable")
                finalState = drained
                break
            }
            val state = finalState ?: error("history_unavailable")
            if (!owner.isCurrentUser()) return
            synchronized(lock) {
                // Replay operations the server has not seen yet on top of its state.
                var currentState = state
                var currentEntries = state.entries
                readOperations(owner).forEach { op ->
                    when (op.op) {
                        "record" -> {
                            // A record operation moves the local item to the front. It is skipped
                            // when the item is no longer in local history.
                            val item = readLibraryHistory(owner).firstOrNull { it.id == op.post_id }
                            if (item != null) currentEntries = listOf(item) + currentEntries.filterNot { it.id == item.id }
                        }
                        "remove" -> currentEntries = currentEntries.filterNot { it.id in op.post_ids.orEmpty() }
                        "clear" -> currentEntries = emptyList()
                        "settings" -> currentState = currentState.copy(
                            enabled = op.enabled ?: true,
                            retentionDays = op.retentionDays ?: 0
                        )
                    }
                }
                // saveState filters the replayed entries by the replayed retention.
                saveState(owner, currentState, currentEntries)
                SessionStore.sp.edit()
                    .putString(owner.pk(lastSyncKey), System.currentTimeMillis().toString())
                    .apply()
                LibraryStorage.pruneOldProgress(currentState.retentionDays, owner.pk("lib_progress_v1"))
            }
        } catch (_: Exception) {
            // Any exception, including the error() calls above, only marks pendingResync.
            if (owner.isCurrentUser()) pendingResync = true
        } finally {
            if (owner.isCurrentUser()) {
                syncing = false
                notifyListeners()
            }
        }
    }

    /**
     * runCatching stops one throwing listener from keeping the others from running.
     */
    internal fun notifyListeners() = listeners.forEach { runCatching { it() } }

    /**
     * A missing or unparsable policy yields a default State with no entries.
     */
    internal fun readPolicy(owner: Owner): State =
        runCatching {
            json.fromJson(State::class.java, SessionStore.sp.getString(owner.pk(policyKey), null))
        }.getOrNull() ?: State(true, false, true, 0, 0L, emptyList())

    /**
     * The policy is stored with entries emptied. The entries go under their own key after
     * filterRecent.
     */
    internal fun saveState(owner: Owner, policy: State, entries: List<Library.Item>) {
        val prefs = SessionStore.sp
        prefs.edit()
            .putString(
                owner.pk(policyKey),
                json.toJson(policy.copy(entries = emptyList()))
            )
            .apply()
        PreferenceEditor.putString(
            SessionStore.sp,
            owner.pk("lib_history_v1"),
            json.toJson(filterRecent(policy.retentionDays, entries))
        )
    }

    /**
     * Maps post id to the epoch at which it was deleted. A parse failure gives an empty map.
     */
    private fun readDeletedIds(owner: Owner): Map<String, Long> = runCatching {
        json.fromJson(Array<DeletedEpoch>::class.java, SessionStore.sp.getString(owner.pk(deletedKey), null))
            .orEmpty()
            .associate { it.id to it.epoch }
    }.getOrDefault(emptyMap())

    // A null list clears all playback history; otherwise only the given ids are marked deleted.
    private fun recordDeletions(owner: Owner, ids: List<String>?) {
        // A stored epoch of "5" becomes 6. A null list writes 6 as the clear epoch and drops the
        // per-id map.
        val epoch = (SessionStore.getString(owner.pk(epochKey), "0")?.toLongOrNull() ?: 0L) + 1
        SessionStore.putString(owner.pk(epochKey), epoch.toString())
        if (ids == null) {
            SessionStore.putString(owner.pk(clearKey), epoch.toString())
            SessionStore.remove(owner.pk(deletedKey))
            return
        }
        val current = readDeletedIds(owner).toMutableMap()
        ids.forEach { current[it] = epoch }
        PreferenceEditor.putString(
            SessionStore.sp,
            owner.pk(deletedKey),
            json.toJson(current.map { (id, value) -> DeletedEpoch(id, value) })
        )
    }

    internal fun appendOperation(owner: Owner, operation: Operation) {
        if (owner.id.isBlank()) return
        // This rewrites the whole list, so callers hold lock. A blank owner id appends nothing.
        val operations = readOperations(owner).toMutableList().apply { add(operation) }
        PreferenceEditor.putString(SessionStore.sp, owner.pk(opsKey), json.toJson(operations))
    }

    private fun readOperations(owner: Owner): MutableList<Operation> = runCatching {
        json.fromJson(Array<Operation>::class.java, SessionStore.sp.getString(owner.pk(opsKey), null))
            .orEmpty()
            .toMutableList()
    }.getOrDefault(mutableListOf())

    internal fun readLibraryHistory(owner: Owner): List<Library.Item> = runCatching {
        json.fromJson(Array<Library.Item>::class.java, SessionStore.sp.getString(owner.pk("lib_history_v1"), null))
            .orEmpty()
            .toList()
    }.getOrDefault(emptyList())

    // A retention of 0 days keeps every entry.
    internal fun filterRecent(days: Int, items: List<Library.Item>): List<Library.Item> {
        // With 7 days the cutoff is now minus 604,800,000 ms.
        val cutoff = if (days == 0) Long.MIN_VALUE else System.currentTimeMillis() - days * 24L * 60L * 60L * 1000L
        return items
            .filterNot { it.id.isBlank() || it.at < cutoff }
            .distinctBy { it.id }
            .sortedByDescending { it.at.coerceAtLeast(0L) }
    }

    internal fun currentSession(): Owner =
        Owner(SessionStore.sessionGeneration, SessionStore.sp.getString("user_id", "").orEmpty())

    /** Hands [select] the ids of the stored history items that [adapter] shows. */
    fun selectAllLibraryItems(adapter: app.library.ui.LibraryAdapter, select: (List<String>) -> Unit) {
        val shown = adapter.items.map { it.id }.toSet()
        val ids = synchronized(lock) { readLibraryHistory(currentSession()) }.map { it.id }.filter { it in shown }
        select(ids)
    }
}
