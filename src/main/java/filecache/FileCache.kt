package filecache

import appset.client.AdItemBinding
import cache.CacheKey
import java.io.File

/** Files kept under keys: get finds a stored file, put stores one. */
interface FileCache {
    fun get(key: CacheKey): File?
    fun put(key: CacheKey, binding: AdItemBinding)
}
