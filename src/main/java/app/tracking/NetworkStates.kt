/*
 * Builds the work-constraint view of the active network: connected, validated, metered and not
 * roaming; NetworkStateTracker takes its initial state from it.
 */
package app.tracking

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.impl.constraints.NetworkState

/** Reads the device's current network state as the work constraints see it. */
object NetworkStates {
    @Suppress("DEPRECATION")
    fun readState(connectivityManager: ConnectivityManager): NetworkState {
        val info = connectivityManager.activeNetworkInfo
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        // Missing info or capabilities makes connected, validated and not-roaming all false.
        return NetworkState(
            info?.isConnected == true,
            capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true,
            connectivityManager.isActiveNetworkMetered,
            info != null && !info.isRoaming,
        )
    }
}
