// Stand-in for androidx mediarouter's MediaRouter (no registry serves androidx.mediarouter): the
// router that selects which media route plays. The stand-in discovers no device, so no route is
// ever offered to the app.
package androidx.mediarouter.media;

public final class MediaRouter {
    private RouteInfo selectedRoute;

    /** A route the router offers; selecting it makes it the router's selected route. */
    public static final class RouteInfo {
        private final MediaRouter router;

        RouteInfo(MediaRouter router) {
            this.router = router;
        }

        public void select() {
            router.selectedRoute = this;
        }
    }
}
