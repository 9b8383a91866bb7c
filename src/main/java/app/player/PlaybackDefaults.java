/*
 * Provides one shared PlayerCore subclass instance, DEFAULT, built once when the class loads with
 * index 8.
 */
package app.player;

import app.playback.PlayerCore;

public final class PlaybackDefaults extends PlayerCore {

    public static final PlaybackDefaults DEFAULT;

    public PlaybackDefaults(int idx) {
        super(idx);
    }

    static {
        PlaybackDefaults playbackDefaults = new PlaybackDefaults(8);
        DEFAULT = playbackDefaults;
    }
}
