/*
 * The connectivity broadcast's receiver, chosen by kind like NetworkCallbackAdapter. Kind 1 is the
 * download service's NetworkMonitor below API 24, where no default-network callback exists: each
 * CONNECTIVITY_ACTION broadcast tells the monitor's callback that the network changed, unless the
 * monitor is already closed.
 */
package app.tracking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.download.NetworkMonitor

class ConnectivityReceiver(@JvmField val kind: Int, @JvmField val target: Any?) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (kind) {
            1 -> {
                val monitor = target as NetworkMonitor
                if (!monitor.closed) monitor.callback.invoke()
            }
        }
    }
}
