/*
 * Watches connectivity on behalf of a DownloadService. Construction registers a network callback
 * and, below API 24, also a broadcast receiver, both built with this monitor. close undoes
 * whichever registrations succeeded. If any registration throws, the constructor closes what was
 * already done and rethrows, so no half-registered monitor is returned. The registration flags
 * keep close from unregistering something twice or unregistering something that was never
 * registered.
 */
package app.download

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import app.tracking.ConnectivityReceiver
import app.tracking.NetworkCallbackAdapter
import com.garvenix.orgs.data.download.DownloadService
import java.io.Closeable

class NetworkMonitor(service: DownloadService, val callback: () -> Unit) : Closeable {
    /**
     * The application context is held instead of the service itself, so the registrations belong
     * to the application context.
     */
    val context: Context = service.applicationContext
    val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val cache = HashMap<Any, Any>()
    val networkCallback = NetworkCallbackAdapter(1, this)
    val receiver = ConnectivityReceiver(1, this)
    @Volatile
    var closed = false
    var callbackRegistered = false
    var receiverRegistered = false

    init {
        try {
            // From API 24 the default-network callback is used. Below that, the request asks for
            // networks with internet capability and removes the not-VPN capability, so VPN
            // networks match as well.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectivity.registerDefaultNetworkCallback(networkCallback)
            } else {
                val request = NetworkRequest.Builder()
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build()
                connectivity.registerNetworkCallback(request, networkCallback)
            }
            callbackRegistered = true
            // The connectivity broadcast is registered only below API 24, in addition to the
            // callback.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                @Suppress("DEPRECATION")
                context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
                receiverRegistered = true
            }
        } catch (t: Throwable) {
            close()
            throw t
        }
    }

    override fun close() {
        // closed is set first, before any unregistering happens.
        closed = true
        if (callbackRegistered) {
            // Each flag is cleared before its unregister call, so a second close skips that call
            // even if the first attempt threw.
            callbackRegistered = false
            try {
                connectivity.unregisterNetworkCallback(networkCallback)
            } catch (t: Throwable) {
                Result.failure<Unit>(t)
            }
        }
        if (receiverRegistered) {
            receiverRegistered = false
            try {
                context.unregisterReceiver(receiver)
            } catch (t: Throwable) {
                Result.failure<Unit>(t)
            }
        }
        // The cache is cleared while holding its own lock.
        synchronized(cache) { cache.clear() }
    }
}
