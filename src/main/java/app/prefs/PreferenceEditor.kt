/*
 * Writes one string into the given preferences (HistorySync's history, deletion marks and
 * operation queue).
 */
package app.prefs

import android.content.SharedPreferences

object PreferenceEditor {
    fun putString(prefs: SharedPreferences, key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }
}
