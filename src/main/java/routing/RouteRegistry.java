/*
 * The routes of every provider, the selected route with its controller, and the route being
 * switched to while its controller is not yet confirmed (pendingRoute, pendingController).
 */
package routing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class RouteRegistry {
    public RouteController pendingController;
    public Route pendingRoute;
    public RouteController selectedController;
    public Route selectedRoute;
    /** Why the last selection happened, as selectRoute was told. */
    public int selectReason;
    private final Map<String, Route> routes = new LinkedHashMap<>();

    /**
     * The provider's class name and the descriptor id, with a counter appended while another
     * provider already uses that id.
     */
    public String uniqueRouteId(Object provider, String descriptorId) {
        String base = (provider == null ? "" : provider.getClass().getName()) + ":" + descriptorId;
        String id = base;
        int n = 2;
        while (routes.containsKey(id) && routes.get(id).provider != provider) {
            id = base + "_" + n++;
        }
        return id;
    }

    /** Makes route the selected one with its controller and member routes. */
    public void selectRoute(RouteRegistry registry, Route route, RouteController controller, int reason,
                            Route previous, ArrayList<?> members) {
        if (previous != null) registry.routes.remove(previous.uniqueId);
        registry.routes.put(route.uniqueId, route);
        route.updateMembers(members);
        registry.selectedRoute = route;
        registry.selectedController = controller;
        registry.selectReason = reason;
    }

    public void updateRoute(Route route, RouteDescriptor descriptor) {
        if (route == null) return;
        route.updateDescriptor(descriptor);
        routes.put(route.uniqueId, route);
    }
}
