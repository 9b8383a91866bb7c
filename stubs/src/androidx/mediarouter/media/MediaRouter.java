// Stand-in for androidx mediarouter's MediaRouter (no registry serves androidx.mediarouter): the
// router that selects which media route plays. The stand-in discovers no device, so no route is
// ever offered to the app.
package androidx.mediarouter.media;

import android.content.Context;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;

    private static MediaRouter instance;
    private RouteInfo selectedRoute;
    private final List<Callback> callbacks = new ArrayList<>();

    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null) {
            instance = new MediaRouter();
        }
        return instance;
    }

    /** Registers a callback for routes matching the selector; a callback is held once. */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /** The routes found so far: none, as no device is ever discovered here. */
    public List<RouteInfo> getRoutes() {
        return Collections.emptyList();
    }

    /** A route the router offers; selecting it makes it the router's selected route. */
    public static final class RouteInfo {
        private final MediaRouter router;

        RouteInfo(MediaRouter router) {
            this.router = router;
        }

        public void select() {
            router.selectedRoute = this;
        }

        public String getName() {
            return "";
        }

        public boolean isSelected() {
            return router.selectedRoute == this;
        }

        /** 0 for a route that plays on this device, 1 for a remote one; routes here are local. */
        public int getPlaybackType() {
            return 0;
        }

        /** The provider's extras for the route (a cast route carries its CastDevice); none here. */
        public android.os.Bundle getExtras() {
            return null;
        }
    }

    /** Hears routes come, go and change. */
    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }
    }
}
