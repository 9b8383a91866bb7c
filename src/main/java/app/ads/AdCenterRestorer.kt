/*
 * Reloads the ad config into the shared AdCenter state, saving its raw text and parse time in
 * SessionStore preferences.
 */
package app.ads

import app.library.SessionStore

object AdCenterRestorer {
    // Fetches the ad center config; when it parses, caches the raw text and applies the snapshot.
    suspend fun restore() {
        // Stamped before loading, so even a failed or empty fetch counts as an attempt.
        AdCenter.lastFetchAt = System.currentTimeMillis()
        try {
            val raw = AdCenter.loadConfig()
            if (raw != null) {
                val now = System.currentTimeMillis()
                val snap = AdCenter.parseSnap(now, raw)
                // A null config or failed parse leaves the previous snap and saved values
                // untouched.
                if (snap != null) {
                    SessionStore.sp.edit().putString("ad_center_raw_v1", raw).apply()
                    SessionStore.sp.edit().putString("ad_center_at_v1", now.toString()).apply()
                    AdCenter.snap = snap
                    AdCenter.snapAt = now
                    AdCenter.onSnapChanged()
                }
            }
        } finally {
            // Runs in finally so an exception while loading still clears the loading flag.
            AdCenter.loading.set(false)
        }
    }
}
