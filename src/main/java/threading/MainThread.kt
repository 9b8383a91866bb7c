package threading

import android.os.Handler
import android.os.Looper

/** Posts work to the main thread. */
object MainThread {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    fun mainHandler(): Handler = handler
}
