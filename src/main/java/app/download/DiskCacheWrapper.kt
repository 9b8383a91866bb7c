/*
 * Wraps a disk LRU cache, gates work on a Wi-Fi-only network policy, schedules delayed runnables,
 * handles HTTP callbacks that resume a coroutine, resets stored timestamps and fills analytics
 * batches, all through the same five untyped fields. Each method casts those fields to the types
 * its role needs, so a caller must fill them to match one role before calling into it. The network
 * role hands out CacheSpan snapshots from requireConnection, and isValid, validateState and
 * acquireOrRun later compare against them. The companion parses a JSON array into an id-keyed map
 * and uses generation as a running byte total.
 * The delayed-stop poster of the scheduler role (WorkManager's, posting e0.e_2 runnables that exist nowhere), which nothing calls, is not kept; its cancel half takes WorkManager's StartStopToken.
 * The okhttp callback role (the device-source client's onResponse/onFailure), built only by app/panel/HttpFetcher, which stays out, is not kept.
 */
package app.download

import O4.H1_2
import android.content.SharedPreferences
import android.net.NetworkCapabilities
import android.os.Handler
import android.util.Log
import com.bumptech.glide.disklrucache.DiskLruCache
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.cache.DiskCache
import com.bumptech.glide.load.engine.cache.SafeKeyGenerator
import app.panel.InvalidResponseException
import app.panel.NativeCatalogueCodec
import app.panel.NetworkPolicyRejectedException
import app.panel.SourceHeaders
import app.panel.PublicSourceUnavailableException
import app.panel.FetchResult
import app.panel.TransportDescriptor
import app.panel.DeviceSourceResponse
import com.google.android.gms.internal.measurement.b1_2
import kotlinx.coroutines.CancellableContinuation
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Objects
import java.util.concurrent.CancellationException

class DiskCacheWrapper : DiskCache {

    @JvmField
    var state: Any? = null

    @JvmField
    var helper: Any? = null

    @JvmField
    var generation: Long = 0L

    @JvmField
    var entries: Any? = null

    @JvmField
    var lock: Any? = null

    constructor()

    constructor(analytics: H1_2) {
        Objects.requireNonNull(analytics)
        entries = analytics
    }

    /**
     * Hashes the key to a cache name and returns the first file of the stored value. It returns
     * null when the entry is absent or the cache throws IOException, and the logging checks have
     * no other effect.
     */
    override fun get(key: Key): File? {
        val s = (helper as SafeKeyGenerator).getSafeKey(key)
        if (Log.isLoggable("DiskLruCacheWrapper", 2)) key.toString()
        return try {
            getDiskCache().get(s)?.getFile(0)
        } catch (e: IOException) {
            Log.isLoggable("DiskLruCacheWrapper", 5)
            null
        }
    }

    override fun put(key: Key, writer: DiskCache.Writer) {
        val s = (helper as SafeKeyGenerator).getSafeKey(key)
        val writeLocker = lock as DiskCacheWriteLocker
        // Take (or create) the write lock for this key and count this thread as interested
        val writeLock: DiskCacheWriteLocker.WriteLock = synchronized(writeLocker) {
            val locks = writeLocker.locks
            var found = locks[s]
            if (found == null) {
                found = writeLocker.obtain()
                locks[s] = found
            }
            // The interest count is raised while the locker's monitor is held, so it pairs with
            // the t(s) call in the outer finally.
            found!!.interestedThreads++
            found
        }
        writeLock.lock.lock()
        try {
            if (Log.isLoggable("DiskLruCacheWrapper", 2)) key.toString()
            try {
                val d = getDiskCache()
                // An entry already present means another write finished first, so this one returns
                // early; the outer finally still releases the lock.
                if (d.get(s) != null) return
                // A null editor means an edit for this name is already open.
                val editor = d.edit(s) ?: throw IllegalStateException("Had two simultaneous puts for: $s")
                try {
                    val file = editor.getFile(0)
                    // The entry is committed only when the writer reports success, so that the
                    // finally block below does not abort it.
                    if (writer.write(file)) {
                        editor.commit()
                    }
                } finally {
                    // An edit that was not committed is aborted, and any IOException from aborting
                    // is ignored.
                    editor.abortUnlessCommitted()
                }
            } catch (e: IOException) {
                Log.isLoggable("DiskLruCacheWrapper", 5)
            }
        } finally {
            (lock as DiskCacheWriteLocker).release(s)
        }
    }

    override fun delete(key: Key) {
        try {
            getDiskCache().remove((helper as SafeKeyGenerator).getSafeKey(key))
        } catch (e: IOException) {
            Log.isLoggable("DiskLruCacheWrapper", 5)
        }
    }

    /**
     * Closes the cache and deletes its directory, then always clears entries so that the next
     * getDiskCache call reopens it.
     */
    @Synchronized
    override fun clear() {
        try {
            val d = getDiskCache()
            d.delete()
        } catch (unused: IOException) {
            Log.isLoggable("DiskLruCacheWrapper", 5)
        } finally {
            resetCache()
        }
    }

    /**
     * With Wi-Fi-only off, any network passes. With it on, the network must be connected and
     * either report unmetered or, when unmetered is null, include WIFI and exclude CELLULAR. For
     * example, connected with unmetered null and transports {WIFI, CELLULAR} is rejected. The
     * returned span captures the generation, the setting and the network for later isValid checks.
     */
    @Throws(NetworkUnavailableException::class)
    fun requireConnection(): CacheSpan {
        synchronized(lock!!) {
            val wifiOnly = (helper as () -> Any?).invoke() as Boolean
            val network = (state as () -> Any?).invoke() as NetworkSnapshot
            var allowed = true
            if (wifiOnly) {
                allowed = if (network.connected) {
                    network.legacyDefaultWifi ?: (NetworkCapabilities.TRANSPORT_WIFI in network.transports &&
                        NetworkCapabilities.TRANSPORT_CELLULAR !in network.transports)
                } else {
                    false
                }
            }
            if (!allowed) throw NetworkUnavailableException()
            return CacheSpan(generation, wifiOnly, network)
        }
    }

    /**
     * The runnable is removed from the map under the lock but unposted outside it, and an unknown
     * token changes nothing.
     */
    fun cancelScheduled(token: androidx.work.impl.StartStopToken) {
        val runnable = synchronized(lock!!) {
            (entries as LinkedHashMap<androidx.work.impl.StartStopToken, Runnable>).remove(token)
        }
        if (runnable != null) {
            ((helper as android.support.v4.media.session.h_2).target as Handler).removeCallbacks(runnable)
        }
    }

    @Throws(NetworkUnavailableException::class)
    fun validateState(span: CacheSpan) {
        synchronized(lock!!) {
            if (!isValid(span)) throw NetworkUnavailableException()
        }
    }

    /**
     * Opens the cache lazily, using state as the directory and generation as the second argument.
     * The method shares this object's monitor with clear and resetCache, so concurrent first calls
     * open it only once.
     */
    @Synchronized
    @Throws(IOException::class)
    fun getDiskCache(): DiskLruCache {
        if (entries == null) {
            entries = DiskLruCache.open(state as File, 1, 1, generation)
        }
        return entries as DiskLruCache
    }

    /**
     * The check throws IllegalStateException when a span equal to this one is already registered.
     * The callback runs outside the lock.
     */
    @Throws(NetworkUnavailableException::class)
    fun acquireOrRun(span: CacheSpan, onInvalid: () -> Any?): CacheSpanHandle {
        var registered = false
        synchronized(lock!!) {
            if (isValid(span)) {
                check(!(entries as LinkedHashMap<CacheSpan, () -> Any?>).containsKey(span))
                (entries as LinkedHashMap<CacheSpan, () -> Any?>)[span] = onInvalid
                registered = true
            }
        }
        if (registered) return CacheSpanHandle(this, span)

        // The span is no longer valid: run the callback (ignoring its failure) and reject
        runCatching { onInvalid.invoke() }
        throw NetworkUnavailableException()
    }

    @Synchronized
    fun resetCache() {
        entries = null
    }

    /**
     * A span stays valid only while generation and the Wi-Fi-only setting are unchanged, and under
     * Wi-Fi-only the network must still pass the policy and equal the captured snapshot.
     */
    fun isValid(span: CacheSpan): Boolean {
        val wifiOnly = (helper as () -> Any?).invoke() as Boolean
        if (generation != span.id || wifiOnly != span.enabled) return false
        if (!wifiOnly) return true

        val network = (state as () -> Any?).invoke() as NetworkSnapshot
        val allowed = if (network.connected) {
            network.legacyDefaultWifi ?: (NetworkCapabilities.TRANSPORT_WIFI in network.transports &&
                NetworkCapabilities.TRANSPORT_CELLULAR !in network.transports)
        } else {
            false
        }
        return allowed && network == span.network
    }

    /**
     * state and lock name the preference keys to remove, and helper names the key that receives
     * the current time; apply writes asynchronously.
     */
    fun resetTimestamp() {
        val store = entries as O4.d0_2
        store.v()
        val currentTimeMillis = System.currentTimeMillis()
        val editor: SharedPreferences.Editor = store.z().edit()
        editor.remove(state as String)
        editor.remove(lock as String)
        editor.putLong(helper as String, currentTimeMillis)
        editor.apply()
    }

    /**
     * Adds an event to the current batch and returns whether more can follow. A false return
     * before adding means the event was rejected, and false after adding means the batch is now
     * full. generation holds the running total of event sizes.
     */
    fun tryAddBatch(rowId: Long, event: b1_2): Boolean {
        if (lock == null) lock = ArrayList<b1_2>()
        if (state == null) state = ArrayList<Long>()
        val events = lock as ArrayList<b1_2>
        val rowIds = state as ArrayList<Long>

        // All events of a batch must fall in the same hour
        if (events.isNotEmpty() && events[0].u() / 1000L / 60L / 60L != event.u() / 1000L / 60L / 60L) return false

        val size = generation + event.k()
        val analytics = entries as H1_2

        // With flag f1 on, the first event of a batch is taken whatever its size; otherwise every
        // event must keep the total below the j limit.
        if (analytics.d0().H(null, O4.E_2.f1)) {
            if (events.isNotEmpty()) {
                analytics.d0()
                // When j is zero or less, any non-negative total is rejected.
                if (size >= Math.max(0, O4.E_2.j.a(null) as Int)) return false
            }
        } else {
            analytics.d0()
            if (size >= Math.max(0, O4.E_2.j.a(null) as Int)) return false
        }

        generation = size
        events.add(event)
        rowIds.add(rowId)
        val count = events.size
        analytics.d0()
        return count < Math.max(1, O4.E_2.k.a(null) as Int)
    }

    // The names DownloadService's lease calls use: a span is begun, registered with the action
    // that closes its connection when the network changes, and checked once more at the end.
    fun begin(): CacheSpan = requireConnection()

    fun register(span: CacheSpan, onInvalid: () -> Any?): CacheSpanHandle = acquireOrRun(span, onInvalid)

    fun end(span: CacheSpan) = validateState(span)

    var epoch: Long
        get() = generation
        set(value) {
            generation = value
        }

    val pending: LinkedHashMap<CacheSpan, () -> Any?>
        get() = entries as LinkedHashMap<CacheSpan, () -> Any?>

    companion object {

        /**
         * Each element must be an object with a non-blank id of at most 128 UTF-8 bytes. An id
         * seen again is accepted only if it equals the stored value, and it adds nothing.
         */
        @JvmStatic
        @Throws(InvalidResponseException::class)
        fun collectEntries(
            json: JsonObject,
            wrapper: DiskCacheWrapper,
            key: String,
            map: LinkedHashMap<String, JsonObject>,
            limit: Int,
        ) {
            val array = json.get(key) as? JsonArray ?: throw InvalidResponseException()
            for (element in array.asJsonArray) {
                val entry = (element as? JsonObject)?.asJsonObject ?: throw InvalidResponseException()
                val id = NativeCatalogueCodec.requireString(entry, "id")
                if (id.isBlank()) throw InvalidResponseException()
                val idBytes = id.toByteArray()
                if (idBytes.size > 128) throw InvalidResponseException()
                val existing = map[id]
                if (existing != null) {
                    if (existing != entry) throw InvalidResponseException()
                    continue
                }
                val total = wrapper.generation
                // Serialized sizes accumulate across calls through generation, so the 4194304-byte
                // cap covers every array parsed with the same wrapper.
                wrapper.generation =
                    total + entry.toString().toByteArray().size.toLong()
                if (wrapper.generation > 4194304L) throw InvalidResponseException()
                // Checking before inserting allows at most limit entries.
                if (map.size >= limit) throw InvalidResponseException()
                map[id] = entry.deepCopy()
            }
        }
    }
}
