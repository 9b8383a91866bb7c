/*
 * Forwards three router route callbacks to the picker, which rebuilds its whole route list each
 * time and ignores the route argument.
 */
package app.cast

import Q1.C_2
import Q1.E_2
import Q1.s_2

class RouteListener(val owner: CastDevicePicker) : s_2() {
    override fun a(router: E_2, route: C_2?) {
        owner.updateRoutes()
    }

    override fun b(router: E_2, route: C_2?) {
        owner.updateRoutes()
    }

    override fun c(router: E_2, route: C_2?) {
        owner.updateRoutes()
    }
}
