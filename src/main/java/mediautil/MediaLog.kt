package mediautil

import androidx.media3.common.util.Log

/** The player library's log. */
object MediaLog {
    fun error(tag: String, message: String, error: Throwable?) = Log.e(tag, message, error)
}
