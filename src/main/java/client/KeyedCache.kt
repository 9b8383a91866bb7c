/*
 * A small least-recently-used cache keyed by string (the channel screen keeps one of
 * SOURCE_CACHE_LIMIT entries): reading an entry makes it the newest, and adding one past the limit
 * drops the oldest.
 */
package client

class KeyedCache(private val limit: Int) : LinkedHashMap<String, Any?>(limit + 1, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Any?>?): Boolean = size > limit
}
