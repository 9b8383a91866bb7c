/*
 * Routes ConnectivityManager network callbacks to one of several receivers, choosing by mode and
 * casting target to the type that mode expects. Each override either updates its receiver
 * directly, posts work to a view or the main thread, or falls back to the platform's default
 * callback. Mode 0 recomputes a NetworkStateTracker's state. Mode 1 keeps a per-network capability
 * cache in a NetworkMonitor and invokes its callback when connectivity changes. Mode 9 and the
 * unmatched modes in onLost edit two network collections under the receiver's lock.
 * Not kept (no file builds it): mode 5, a library's posted connectivity recheck (handler.ForegroundRunnable, held by no file).
 */
package app.tracking

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import com.google.android.gms.internal.ads.Sc
import com.google.android.gms.internal.ads.qr
import com.google.android.gms.internal.ads.r4
import com.google.android.gms.internal.cast.v_2
import app.download.ChannelCopier
import app.download.NetworkMonitor
import app.ui2.SupportImageHolder
import app.home.NotificationDelegateTask as ChannelDirectoryFragment
import app.home.HomeFragment
import app.panel.NetworkMonitor as ConnectivityWatcher
import androidx.work.Logger

// Network callback that forwards connectivity events to the object selected by [mode].
class NetworkCallbackAdapter(@JvmField val mode: Int, @JvmField val target: Any?) :
    ConnectivityManager.NetworkCallback() {

    /**
     * The write happens under a lock on the r4 class itself, so it is serialized with
     * clearCapabilities.
     */
    private fun updateCapabilities(network: Network, capabilities: NetworkCapabilities) {
        synchronized(r4::class.java) {
            (target as r4).I = capabilities
        }
    }

    /**
     * The cache entry is removed under the cache's lock. The callback then runs outside that lock,
     * and only while the monitor is open.
     */
    private fun removeNetwork(network: Network) {
        val networkMonitor = target as NetworkMonitor
        synchronized(networkMonitor.cache) { networkMonitor.cache.remove(network) }
        if (!networkMonitor.closed) networkMonitor.callback.invoke()
    }

    private fun clearCapabilities(network: Network) {
        synchronized(r4::class.java) {
            (target as r4).I = null
        }
    }

    /**
     * Mode 9 deliberately skips the default handler. Modes without a branch, such as 0 and 6, fall
     * through to the platform's default.
     */
    override fun onAvailable(network: Network) {
      when (this.mode) {
        1 -> {
            val networkMonitor: NetworkMonitor = this.target as NetworkMonitor
          if (!networkMonitor.closed) networkMonitor.callback.invoke()
        }
        2 -> ConnectivityWatcher.scheduleCheck(this.target as ConnectivityWatcher)
        3 -> (this.target as SupportImageHolder).scheduleUpdate()
        4 -> {
              val fragment = this.target as HomeFragment
              val p0 = fragment.contentView
              // The post goes to the fragment's content view, so nothing happens when that view is
              // null. Available and changed events pass false, while onLost passes true.
              if (p0 != null) p0.post(ChannelDirectoryFragment(fragment, p0, false))
        }
        7 -> (target as Sc).o.set(true)
        8 -> qr.b(target as qr, true)
        9 -> return
        else -> super.onAvailable(network)
      }
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
      when (this.mode) {
        0 -> {
           Logger.get()
            networkCapabilities.toString()
            val tracker = this.target as NetworkStateTracker
            // Reads the connectivity state afresh from the manager rather than from the callback
            // arguments. setState then notifies listeners only if the state changed.
            tracker.setState(NetworkStates.readState(tracker.connectivityManager))
        }
        1 -> {
            val networkMonitor: NetworkMonitor = this.target as NetworkMonitor
          if (networkMonitor.closed) return
           val snapshot = ChannelCopier.snapshotOf(network, networkCapabilities)
           val old = synchronized((networkMonitor.cache)) { networkMonitor.cache.put(network, snapshot) }
          // The first snapshot for a network stores it without notifying, since onAvailable has
          // already fired. Later snapshots notify only when they differ from the cached one and
          // the monitor is still open.
          if ((old != null) && (old != snapshot) && networkMonitor.closed.not()) networkMonitor.callback.invoke()
          return
        }
        2 -> ConnectivityWatcher.scheduleCheck(this.target as ConnectivityWatcher)
        3 -> (this.target as SupportImageHolder).scheduleUpdate()
        4 -> {
              val fragment = this.target as HomeFragment
              val p0 = fragment.contentView
              if (p0 != null) p0.post(ChannelDirectoryFragment(fragment, p0, false))
        }
        6 -> updateCapabilities(network, networkCapabilities)
        else -> super.onCapabilitiesChanged(network, networkCapabilities)
      }
    }

    override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
      when (this.mode) {
        2 -> ConnectivityWatcher.scheduleCheck(this.target as ConnectivityWatcher)
        // Passes the network and its new link properties to the mode-9 receiver.
        9 -> (this.target as v_2).b(network, linkProperties)
        else -> super.onLinkPropertiesChanged(network, linkProperties)
      }
    }

    override fun onLost(network: Network) {
      when (this.mode) {
        0 -> {
            Logger.get()
            val tracker = this.target as NetworkStateTracker
            tracker.setState(NetworkStates.readState(tracker.connectivityManager))
          }
        1 -> {
            removeNetwork(network)
          }
        2 -> {
            ConnectivityWatcher.scheduleCheck(this.target as ConnectivityWatcher)
            return
          }
        3 -> {
            (this.target as SupportImageHolder).scheduleUpdate()
            return
          }
        4 -> {
              val fragment = this.target as HomeFragment
              val p0 = fragment.contentView
              if (p0 != null) p0.post(ChannelDirectoryFragment(fragment, p0, true))
            return
          }
        6 -> {
            clearCapabilities(network)
          return
        }
        7 -> (target as Sc).o.set(false)
        8 -> qr.b(target as qr, false)
        else -> {
            val castMonitor = this.target as v_2

          synchronized(castMonitor.O) {
            // If either collection is missing, the method returns inside the lock and c() is not
            // called.
            if (castMonitor.K == null || castMonitor.L == null) {
              return
            }
            v_2.Q.a("the network is lost")
            // The network is dropped from K only when it was present in L.
            if (castMonitor.L.remove(network)) {
              castMonitor.K.remove(network)
            }
          }
          // c() runs after the lock is released.
          castMonitor.c()
        }
      }
    }

    override fun onUnavailable() {
      when (this.mode) {
        9 -> {
            val castMonitor = this.target as v_2
          // Both collections are emptied under the same lock as onLost, and c() follows outside
          // that lock.
          synchronized(castMonitor.O) {
            if (castMonitor.K == null || castMonitor.L == null) {
              return
            }
            v_2.Q.a("all networks are unavailable.")
            castMonitor.K.clear()
            castMonitor.L.clear()
          }
          castMonitor.c()
        }
        else -> super.onUnavailable()
      }
    }
}
