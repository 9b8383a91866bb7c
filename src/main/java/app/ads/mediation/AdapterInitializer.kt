/*
 * Starts the mediation adapters once each: registry records the names of adapters already
 * initialized (loaded from the app's preferences), and a stopped initializer starts no more.
 */
package app.ads.mediation

import android.content.Context

class AdapterInitializer(val context: Context) {
    val registry = Registry(context)

    @Volatile
    private var stopped = false

    fun isStopped(): Boolean = stopped

    fun stop() {
        stopped = true
    }

    /** Names of the adapters initialized so far; guarded by lock. */
    class Registry(private val context: Context) {
        val lock = Any()
        val names = HashSet<String>()
        private var loaded = false

        fun load() {
            synchronized(lock) {
                if (loaded) return
                loaded = true
                names += context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getStringSet(KEY, emptySet()).orEmpty()
            }
        }

        fun add(name: String) {
            synchronized(lock) {
                names += name
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putStringSet(KEY, HashSet(names)).apply()
            }
        }

        private companion object {
            const val PREFS = "mediation_adapters"
            const val KEY = "initialized"
        }
    }
}
