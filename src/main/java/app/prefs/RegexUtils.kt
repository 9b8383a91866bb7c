/*
 * Preference write helper used by GuardController and other screens: stores a string value
 * under a key of the given preferences (a null value removes the key).
 */
package app.prefs

import android.content.SharedPreferences

object RegexUtils {
    @JvmStatic
    fun putString(prefs: SharedPreferences, key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }
}
