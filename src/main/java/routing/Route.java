/*
 * A route as the registry knows it: the provider that published it, its descriptor id, the id that
 * is unique across providers, its latest descriptor and, for a group route, its member routes.
 */
package routing;

import java.util.ArrayList;
import java.util.List;

public final class Route {
    public final Object provider;
    public final String descriptorId;
    public final String uniqueId;
    public RouteDescriptor descriptor;
    public final List<Object> members = new ArrayList<>();

    public Route(Object provider, String descriptorId, String uniqueId) {
        this.provider = provider;
        this.descriptorId = descriptorId;
        this.uniqueId = uniqueId;
    }

    public void updateDescriptor(RouteDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public void updateMembers(ArrayList<?> list) {
        members.clear();
        if (list != null) members.addAll(list);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Route && ((Route) other).uniqueId.equals(uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }
}
