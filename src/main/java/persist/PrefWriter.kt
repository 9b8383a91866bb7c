/*
 * Writes one preference value at once.
 */
package persist

import android.content.SharedPreferences

object PrefWriter {
    @JvmStatic
    fun putString(prefs: SharedPreferences, key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }
}
