/*
 * Keeps the timings of an ad source's loads: recordLoad for a load that finished, recordError for
 * one that failed, each with its code and the milliseconds it took.
 */
package adstats

class LoadTracker {
    val stats = LoadStats()

    class LoadStats {
        data class Entry(val code: Int, val millis: Long, val error: String?)

        private val entries = ArrayList<Entry>()

        @Synchronized
        fun recordLoad(code: Int, millis: Long) {
            entries += Entry(code, millis, null)
        }

        /** cause and extra are what the caller knows of the failure; either may be null. */
        @Synchronized
        fun recordError(code: Int, millis: Long, cause: Throwable?, extra: Any?, message: String) {
            entries += Entry(code, millis, cause?.message ?: message)
        }

        @Synchronized
        fun snapshot(): List<Entry> = ArrayList(entries)
    }
}
