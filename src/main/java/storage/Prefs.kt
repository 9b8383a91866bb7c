/*
 * The app's preferences file (the one the session store keeps) as the detail screen reads it.
 */
package storage

import android.content.Context
import android.content.SharedPreferences
import com.garvenix.orgs.data.remote.ServerConfigManager
import java.security.MessageDigest

object Prefs {
    /** The application's file (Android keeps one instance of it per process). */
    @JvmStatic
    val sp: SharedPreferences
        get() = android.app.AppGlobals.getInitialApplication().getSharedPreferences("garvenix_prefs_v2", Context.MODE_PRIVATE)

    /** Changes whenever the route is reloaded, so content loaded for an older route is dropped. */
    @JvmStatic
    val sessionVersion: Long get() = ServerConfigManager.getConfigGeneration()

    /** A key scoped to the signed-in account, or to the guest when nobody is signed in. */
    @JvmStatic
    fun userKey(key: String): String {
        val userId = sp.getString("user_id", "") ?: ""
        val scope = if (userId.isBlank()) "guest" else
            MessageDigest.getInstance("SHA-256").digest(userId.toByteArray()).joinToString("") { "%02x".format(it) }
        return "account_v2_${scope}_$key"
    }
}
