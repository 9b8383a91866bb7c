/*
 * Small writes to the app's preferences (PushManager keeps the push token with it).
 */
package app.storage

import android.content.SharedPreferences

object PrefsUtils {
    fun putString(prefs: SharedPreferences, key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }
}
