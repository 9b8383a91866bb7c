/*
 * The registry's single flight: calls under one key run one at a time, and a caller that waited
 * behind a finished call takes that call's result instead of running its own, as long as the
 * snapshot (the registry session, from the factory) is still the one that call left behind.
 */
package com.google.android.gms.internal.ads

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class jy(private val snapshot: () -> Any?) {

    private class Done(val serial: Long, val snapshot: Any?, val result: Any?)

    private val mutexes = HashMap<String, Mutex>()
    private val done = HashMap<String, Done>()
    private var serial = 0L

    suspend fun a(key: String, block: suspend () -> Any?): Any? {
        val (mutex, arrived) = synchronized(this) { mutexes.getOrPut(key) { Mutex() } to serial }
        return mutex.withLock {
            val last = synchronized(this) { done[key] }
            // A call that finished after this caller arrived answers for it too.
            if (last != null && last.serial > arrived && last.snapshot == snapshot()) {
                return@withLock last.result
            }
            val result = block()
            synchronized(this) { done[key] = Done(++serial, snapshot(), result) }
            result
        }
    }
}
