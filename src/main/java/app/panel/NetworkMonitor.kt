/*
 * Watches connectivity through a callback registered on construction and kept until close, and
 * derives a network key that changes when the active network or its link addresses change.
 * scheduleCheck posts a kind 0 ActionRunnable on the main looper after a 200 ms quiet period, and
 * that runnable calls onChange unless the monitor is closed. Callers must call close to unregister
 * the callback and drop any queued check.
 */
package app.panel

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.tracking.NetworkCallbackAdapter
import java.io.Closeable

class NetworkMonitor(
    context: Context,
    val onChange: () -> Any?,
) : Closeable {

    val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager
    val handler = Handler(Looper.getMainLooper())
    val pendingCheck = ActionRunnable(0, this)
    val networkCallback = NetworkCallbackAdapter(2, this)

    /** Set once the monitor has been closed. */
    @Volatile
    var closed: Boolean = false

    init {
        // From API 24 the default network is tracked; older versions track any network that has
        // internet capability.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        } else {
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            connectivityManager.registerNetworkCallback(request, networkCallback)
        }
    }

    /** A hash of the current network and its link addresses, or "offline" when none. */
    fun networkKey(): String {
        val activeNetwork = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> connectivityManager.activeNetwork
            else -> {
                // Before API 23 there is no activeNetwork, so the first connected network whose
                // type matches the active network info stands in. No active info, or no match,
                // gives "offline".
                @Suppress("DEPRECATION")
                val info = connectivityManager.activeNetworkInfo
                @Suppress("DEPRECATION")
                connectivityManager.allNetworks.firstOrNull { candidate ->
                    val candidateInfo = connectivityManager.getNetworkInfo(candidate)
                    candidateInfo?.isConnected == true && candidateInfo.type == info?.type
                }
            }
        } ?: return "offline"
        val linkProperties = connectivityManager.getLinkProperties(activeNetwork)
        val addresses =
            linkProperties?.linkAddresses?.joinToString(",")
        // Missing link properties leave addresses null, which the template renders as the text
        // null. A new address on the same network changes the fingerprint and so the hash.
        val fingerprint = "$activeNetwork:$addresses"
        return NativeCatalogueCodec.sha256Hex(fingerprint.toByteArray(Charsets.UTF_8))
    }

    override fun close() {
        // closed is set before the queued check is removed, so a check already running sees it;
        // runCatching lets a repeated close or a failed unregister pass without throwing.
        closed = true
        handler.removeCallbacks(pendingCheck)
        runCatching { connectivityManager.unregisterNetworkCallback(networkCallback) }
    }

    companion object {
        /** Debounces the change check by 200 ms. */
        @JvmStatic
        fun scheduleCheck(monitor: NetworkMonitor) {
            val handler = monitor.handler
            val pendingCheck = monitor.pendingCheck
            // Removing before posting debounces the check: three calls within 200 ms leave one
            // check, run 200 ms after the last call.
            handler.removeCallbacks(pendingCheck)
            handler.postDelayed(pendingCheck, 200L)
        }
    }
}
