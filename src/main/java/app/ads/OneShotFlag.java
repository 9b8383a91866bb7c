/*
 * Answers true once per pending request while armed. The first call with nothing pending disarms
 * it, and any later call throws.
 */
package app.ads;

public final class OneShotFlag {
    public boolean armed;
    public boolean pending;

    public final synchronized boolean tryConsume() {
        if (!this.armed) {
            throw new IllegalStateException("Check failed.");
        }
        if (this.pending) {
            this.pending = false;
            return true;
        }
        this.armed = false;
        return false;
    }
}
