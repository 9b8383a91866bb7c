package measurement

import android.util.Log

/** The measurement controller's log; [debug] writes at debug level while that level is on. */
class ControllerLog(private val tag: String) {
    @JvmField val debug = Writer(Log.DEBUG)

    fun tag(): String = tag

    inner class Writer(private val level: Int) {
        fun log(message: String) {
            if (Log.isLoggable(tag, level)) Log.println(level, tag, message)
        }

        fun logValue(value: Any?, message: String) {
            if (Log.isLoggable(tag, level)) Log.println(level, tag, "$message: $value")
        }
    }
}
