package app.main

import android.os.Handler
import android.os.Looper

/** The main thread's handler, shared by the jobs that post to or remove from it. */
object MainThread {
    @JvmField
    val handler = Handler(Looper.getMainLooper())
}
