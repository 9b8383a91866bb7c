/*
 * The state a SessionHolder keeps for its session: the phase it has reached, whether it is still
 * active, and whether the player screen has armed its return. kind tells the holder's use
 * (SessionHolder passes 10).
 */
package app.state;

import app.playback.PlaybackPhase;

public final class LifecycleTarget {
    public final int kind;
    public PlaybackPhase phase;
    public boolean active;
    public boolean returnArmed;

    public LifecycleTarget(int kind) {
        this.kind = kind;
    }
}
