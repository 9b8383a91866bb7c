package app.media

import android.util.Log

/**
 * Writes measurement log lines at one level under the log's tag, only while that level is
 * loggable. The arguments follow the message, comma-separated.
 */
class LogWriter(private val tag: String, private val level: Int) {
    fun write(message: String) = emit(message)

    fun writeWith(arg: Any?, message: String) = emit(message, arg)

    fun writeWithTwo(first: Any?, second: Any?, message: String) = emit(message, first, second)

    fun writeWithThree(message: String, first: Any?, second: Any?, third: Any?) = emit(message, first, second, third)

    private fun emit(message: String, vararg args: Any?) {
        if (!Log.isLoggable(tag, level)) return
        val line = if (args.isEmpty()) message else message + ": " + args.joinToString(", ")
        // A Throwable among the arguments is written with its stack trace.
        val error = args.firstOrNull { it is Throwable } as Throwable?
        Log.println(level, tag, if (error != null) line + "\n" + Log.getStackTraceString(error) else line)
    }
}
