/*
 * Keeps a sheet's server-order check going while it is registered: every CHECK_INTERVAL_MS on the
 * main thread the sheet's check runs, as long as the sheet shows and its activity is resumed. A
 * sheet that stops showing, or whose activity is finishing or destroyed, is dropped; unregister
 * drops it at once. ServerResolver.attachObserver registers the sheet when observing starts and
 * unregisters it when observing stops.
 */
package update

import android.app.Dialog
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import app.jobs.BaseActivity

object UpdateDialogLifecycleHelper {
    private const val CHECK_INTERVAL_MS = 30_000L

    private val handler = Handler(Looper.getMainLooper())
    private val checks = HashMap<Dialog, Runnable>()

    fun register(sheet: Dialog, activity: BaseActivity, onCheckForUpdate: () -> Unit) {
        unregister(sheet)
        val tick = object : Runnable {
            override fun run() {
                if (!sheet.isShowing || activity.isFinishing || activity.isDestroyed) {
                    unregister(sheet)
                    return
                }
                if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) onCheckForUpdate()
                handler.postDelayed(this, CHECK_INTERVAL_MS)
            }
        }
        checks[sheet] = tick
        handler.postDelayed(tick, CHECK_INTERVAL_MS)
    }

    fun unregister(sheet: Dialog) {
        checks.remove(sheet)?.let { handler.removeCallbacks(it) }
    }
}
