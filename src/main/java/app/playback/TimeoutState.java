/*
 * Plain mutable timing state. Only timeoutMillis is fixed, at 30000, and every other field except
 * label starts at its Java default.
 */
package app.playback;

public final class TimeoutState {
    public long startTime;
    public boolean isPaused;
    public boolean isActive;
    public long elapsed;
    public final long timeoutMillis;
    public long lastUpdate;
    public boolean isReady;
    public String label;
    public TimeoutState() {
        this.timeoutMillis = 30000L;
        this.label = "";
    }
}
