/*
 * Packs the app's small no-argument callbacks into one function, the constructor's kind choosing
 * which body runs: 2 ends the process after a crash that no earlier handler took, 3 builds the
 * shared HTTP client of the download connections, 5 does nothing (the callers' empty callback) and
 * 14 schedules a history sync (the history screen's retry). create() returns the kind's value;
 * invoke and run drop it.
 */
package app.extractor

import android.os.Process
import app.library.HistorySync
import okhttp3.OkHttpClient
import kotlin.system.exitProcess

class ClientFactory(val kind: Int) : () -> Unit, Runnable {

    /** Callback of an in-app message dialog; the dialog holds it for its buttons. */
    interface InAppMessageCallback

    fun create(): Any? =
        when (kind) {
            2 -> {
                // No earlier handler took the crash, so the process ends here as the platform's
                // own handler would end it.
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
            3 -> OkHttpClient()
            14 -> HistorySync.scheduleSync()
            else -> Unit
        }

    override fun invoke() {
        create()
    }

    override fun run() {
        create()
    }
}
