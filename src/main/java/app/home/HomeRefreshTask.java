/*
 * Runnable that refreshes the home fragment later, calling refreshIfStale only when force is set,
 * the view binding still exists and token still equals the fragment's requestId.
 */
package app.home;

public final class HomeRefreshTask implements Runnable {
    public final HomeFragment owner;
    public final long token;
    public final boolean force;

    public HomeRefreshTask(HomeFragment o, long tk, boolean mode) { owner = o; token = tk; force = mode; }

    @Override public final void run() {
        HomeFragment h = owner;
        if (h.binding != null && token == h.requestId && force) {
            h.refreshIfStale();
        }
    }
}
