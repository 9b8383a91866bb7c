package app.gms.common

import android.os.Looper

/** Argument and thread checks that throw on a broken precondition. */
object Checks {
    @JvmStatic
    fun <T> checkNotNull(value: T?): T = value ?: throw NullPointerException("null reference")

    @JvmStatic
    fun checkMainThread(message: String) {
        if (Looper.myLooper() != Looper.getMainLooper()) throw IllegalStateException(message)
    }
}
