/*
 * Tears down one owner's session, running the sync first so the owner stays active while it runs.
 */
package app.library

import kotlinx.coroutines.sync.withLock

// Syncs the owner's history under the mutex, then always removes it from the active sessions
// and, for the current user, schedules a sync when operations are still pending.
internal suspend fun OwnerCleanup(context: Owner) {
    try {
        dispatcher.withLock {
            syncHistory(context)
        }
    } finally {
        // This runs in finally, so the owner is removed even when syncHistory throws or the
        // coroutine is cancelled.
        synchronized(lock) {
            activeSessions .remove(context)
        }

        if (context.isCurrentUser()) {
            // The check is skipped when pendingResync is set, and the pending operations are read
            // under lock.
            if (!pendingResync && synchronized(lock) { readOperations(context).isNotEmpty() })
                scheduleSync()
        }
    }
}
