/*
 * One write lock per safe cache key for DiskCacheWrapper.put, so two writers of the same key run
 * one after the other. A lock is dropped from the map, and returned to a small pool, once the last
 * interested thread releases it. Glide keeps its own locker package-private, so the cache role
 * carries this one.
 */
package app.download

import java.util.ArrayDeque
import java.util.concurrent.locks.ReentrantLock

class DiskCacheWriteLocker {

    class WriteLock {
        val lock = ReentrantLock()
        var interestedThreads = 0
    }

    /** The locks in use, by safe key; guarded by this locker's monitor. */
    val locks = HashMap<String, WriteLock>()

    private val pool = ArrayDeque<WriteLock>()

    fun obtain(): WriteLock = synchronized(pool) { pool.poll() } ?: WriteLock()

    /** Drops one interested thread of the key's lock and unlocks it. */
    fun release(safeKey: String) {
        val writeLock = synchronized(this) {
            val found = checkNotNull(locks[safeKey]) { "No write lock for: $safeKey" }
            check(found.interestedThreads >= 1) { "Released a lock nobody holds: $safeKey" }
            found.interestedThreads--
            if (found.interestedThreads == 0) {
                locks.remove(safeKey)
                synchronized(pool) { if (pool.size < 10) pool.offer(found) }
            }
            found
        }
        writeLock.lock.unlock()
    }
}
