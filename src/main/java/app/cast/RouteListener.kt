/*
 * Forwards three router route callbacks to the picker, which rebuilds its whole route list each
 * time and ignores the route argument.
 */
package app.cast

import androidx.mediarouter.media.MediaRouter

class RouteListener(val owner: CastDevicePicker) : MediaRouter.Callback() {
    override fun onRouteAdded(router: MediaRouter, route: MediaRouter.RouteInfo?) {
        owner.updateRoutes()
    }

    override fun onRouteRemoved(router: MediaRouter, route: MediaRouter.RouteInfo?) {
        owner.updateRoutes()
    }

    override fun onRouteChanged(router: MediaRouter, route: MediaRouter.RouteInfo?) {

        owner.updateRoutes()
    }
}
