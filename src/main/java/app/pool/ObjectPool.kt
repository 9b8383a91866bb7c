/*
 * Keeps a fixed-capacity stack of reusable instances: acquire pops the last one released, and the
 * release methods push onto the top while room remains.
 */
package app.pool

open class ObjectPool(
    maxSize: Int,
) {
    init {
        require(maxSize > 0) { "The max pool size must be > 0" }
    }

    @JvmField
    var size = 0

    @JvmField
    val pool = arrayOfNulls<Any>(maxSize)

    constructor() : this(256)

    open fun acquire(): Any? {
        return if (size > 0) {
            --size
            val result = pool[size] as Any
            // Clearing the popped slot keeps every index at or above size null.
            pool[size] = null
            result
        } else null
    }

    open fun release(instance: Any) {
        if (size < pool.size) {
            pool[size++] = instance
        }
    }

    open fun releaseChecked(instance: Any): Boolean {
        // Linear scan over the live slots only; when the pool is already full the instance is
        // dropped and false is returned.
        for (i in 0 until size) {
            if (pool[i] === instance) {
                throw IllegalStateException("Already in the pool!")
            }
        }

        if (size < pool.size) {
            pool[size++] = instance
            return true
        }

        return false
    }
}
