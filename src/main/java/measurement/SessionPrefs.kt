/*
 * Wraps one SharedPreferences with typed accessors for the session keys; each write uses apply, so
 * it is saved in the background while later reads already see it.
 */
package measurement

import android.content.SharedPreferences

/**
 * The measurement session's stored values. A session has expired once more than [timeoutMillis]
 * passed since the last recorded activity.
 */
class SessionPrefs(private val prefs: SharedPreferences, private val timeoutMillis: Long = 30 * 60 * 1000L) {
    @JvmField val newSession = BooleanValue("session_new")
    @JvmField val lastActive = LongValue("session_last_active")
    @JvmField val sessionId = LongValue("session_id")
    @JvmField val firstReferrer = StringValue("first_referrer")

    /**
     * With the default 30 minutes and lastActive never set (0), any clock reading above 1,800,000
     * ms counts as expired.
     */
    fun isSessionExpired(nowMillis: Long): Boolean = nowMillis - lastActive.get() > timeoutMillis

    inner class BooleanValue(private val key: String) {
        /**
         * Defaults to true, so before anything is stored a session reads as new.
         */
        fun get(): Boolean = prefs.getBoolean(key, true)
        fun set(value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    }

    inner class LongValue(private val key: String) {
        fun get(): Long = prefs.getLong(key, 0L)
        fun set(value: Long) = prefs.edit().putLong(key, value).apply()
    }

    inner class StringValue(private val key: String) {
        fun get(): String? = prefs.getString(key, null)
        fun set(value: String?) = prefs.edit().putString(key, value).apply()
    }
}
