package measurement

import android.os.Looper

/**
 * A part of the measurement controller that runs on its worker thread: [host] is the controller
 * it belongs to.
 */
open class MeasurementService(@JvmField val host: Controller) {
    private val initialized = true

    fun checkOnWorker() {
        if (Looper.myLooper() == Looper.getMainLooper()) throw IllegalStateException("Call expected from worker thread")
    }

    fun checkInitialized() {
        if (!initialized) throw IllegalStateException("Not initialized")
    }
}
