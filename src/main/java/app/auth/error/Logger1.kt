package app.auth.error

import android.util.Log

/** Logs warnings of the cache and sign-in services. */
object Logger1 {
    private const val TAG = "Services"

    @JvmStatic
    fun warn(message: String, error: Throwable?) {
        Log.w(TAG, message, error)
    }
}
