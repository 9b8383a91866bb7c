/*
 * Tracks the current slot and hands out generation tokens. Changing from an already-set slot,
 * invalidating, or acquiring a token all increase the generation, so a token matches only until
 * the next such event. Every method is synchronized on the instance.
 */
package app.ads;

public final class AdSessionTracker {
    public boolean active;
    public long generation;
    public int currentSlot = -1;
    public int pendingSlot = -1;
    public boolean enabled;

    public final synchronized boolean setSlot(int posSec) {
        if (posSec >= 0) {
            int prev = currentSlot;
            if (prev != posSec) {
                currentSlot = posSec;
                // The first slot set from -1 returns false and leaves the generation unchanged.
                boolean changed = prev >= 0;
                if (changed) {
                    generation += 1;
                }
                return changed;
            }
        }
        return false;
    }

    public final synchronized void invalidate() {
        generation += 1;
        active = false;
        pendingSlot = enabled ? currentSlot : -1;
    }

    public final synchronized Long acquireToken() {
        // A token is returned only if enabled was already true and the slot saved by invalidate is
        // still current; for example, invalidate at slot 5 followed by acquireToken at slot 5
        // returns the new generation, while any other sequence returns null.
        boolean allow = enabled && pendingSlot >= 0 && pendingSlot == currentSlot;
        generation += 1;
        enabled = true;
        active = true;
        pendingSlot = -1;
        return allow ? generation : null;
    }

    public final synchronized boolean matchesToken(int posSec, Long gen) {
        if (!active || gen == null || gen != generation) {
            return false;
        }
        return posSec >= 0 && posSec == currentSlot;
    }
}
