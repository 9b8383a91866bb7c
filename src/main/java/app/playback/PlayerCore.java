/*
 * The base PlaybackDefaults extends (written from that caller): a player
 * singleton built with its kind number, which it keeps. No file calls more of it.
 */
package app.playback;

public class PlayerCore {
    public final int kind;

    public PlayerCore(int kind) {
        this.kind = kind;
    }
}
