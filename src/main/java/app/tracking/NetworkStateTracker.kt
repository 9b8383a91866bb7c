package app.tracking

import android.content.Context
import android.net.ConnectivityManager
import androidx.work.impl.constraints.NetworkState
import androidx.work.impl.utils.taskexecutor.TaskExecutor

/**
 * Tracks the network state for work constraints: while tracking, a mode 0 NetworkCallbackAdapter
 * re-reads the state on every capability change or loss and hands it to setState.
 */
class NetworkStateTracker(context: Context, taskExecutor: TaskExecutor) :
    ConstraintTracker<NetworkState>(context, taskExecutor) {
    @JvmField
    val connectivityManager: ConnectivityManager =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val networkCallback = NetworkCallbackAdapter(0, this)

    override val initialState: NetworkState
        get() = NetworkStates.readState(connectivityManager)

    override fun startTracking() {
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
    }

    override fun stopTracking() {
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }
}
