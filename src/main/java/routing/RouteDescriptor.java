/*
 * What a route provider publishes about one of its routes: its id within the provider and its name.
 */
package routing;

public final class RouteDescriptor {
    private final String id;
    public final String name;

    public RouteDescriptor(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String descriptorId() {
        return id;
    }
}
