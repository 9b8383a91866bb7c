/*
 * The controller a route provider hands out for one route; the registry tells which route a
 * controller's descriptor updates belong to by comparing controllers.
 */
package routing;

public class RouteController {
    public final String routeId;

    public RouteController(String routeId) {
        this.routeId = routeId;
    }
}
