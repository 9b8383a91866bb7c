/*
 * The connectivity broadcast a NetworkMonitor registers below API 24, next to its network
 * callback. Kind 1, the only kind its callers build, tells the monitor that connectivity changed,
 * as the callback's onAvailable does, and does nothing once the monitor is closed.
 */
package app.tracking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.download.NetworkMonitor

class ConnectivityReceiver(@JvmField val kind: Int, @JvmField val target: Any?) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val monitor = target as NetworkMonitor
        if (!monitor.closed) monitor.callback.invoke()
    }
}
