package com.google.android.gms.internal.cast;

import android.net.LinkProperties;
import android.net.Network;
import android.util.Log;
import java.util.Map;
import java.util.Set;

/*
 * Stand-in for the cast SDK's internal network monitor, under the name the app's code uses. K maps
 * each network to its link properties and L holds the networks seen, both guarded by O; c()
 * recomputes whether any network is connected. Q is its log.
 */
public class v_2 {
    public static final Logger Q = new Logger("CastNetworkMonitor");

    public final Object O = new Object();
    public Map<Network, LinkProperties> K;
    public Set<Network> L;
    private volatile boolean connected;

    public v_2(Map<Network, LinkProperties> links, Set<Network> networks) {
        this.K = links;
        this.L = networks;
    }

    public void b(Network network, LinkProperties properties) {
        synchronized (O) {
            if (K == null || L == null) return;
            L.add(network);
            K.put(network, properties);
        }
        c();
    }

    public void c() {
        synchronized (O) {
            connected = K != null && !K.isEmpty();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /** The monitor's log. */
    public static final class Logger {
        private final String tag;

        Logger(String tag) {
            this.tag = tag;
        }

        public void a(String message) {
            Log.d(tag, message);
        }
    }
}
