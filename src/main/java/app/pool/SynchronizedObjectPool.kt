/*
 * Wraps the pool's acquire and checked release in one shared lock, so threads see a consistent
 * size.
 */
package app.pool

class SynchronizedObjectPool(maxSize: Int) : ObjectPool(maxSize) {
    @JvmField
    val lock = Any()

    override fun acquire(): Any? {
        synchronized(lock) {
            return super.acquire()
        }
    }

    override fun release(instance: Any) {
        synchronized(lock) {
            super.release(instance)
        }
    }

    override fun releaseChecked(instance: Any): Boolean {
        synchronized(lock) {
            return super.releaseChecked(instance)
        }
    }
}
