/*
 * Mutable holder for refresh timing, with a fixed 60-second interval, a 30-second initial delay,
 * and run and pause state.
 */
package app.ads;

public final class AdRefreshTimer {
    public final long intervalMs = 60_000L;
    public final long initialDelayMs = 30_000L;
    public boolean enabled;
    public long startMs;
    public long elapsedMs;
    public boolean paused;
    public Long lastMs;
    public long lastShown;
}
