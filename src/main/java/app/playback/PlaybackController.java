/*
 * Contract for a player that can be toggled active, bound to a candidate and HTTP client, seeked,
 * reset and released.
 */
package app.playback;

import app.panel.PlaybackCandidate;

public interface PlaybackController {

    boolean isActive();

    void setActive(boolean bl);

    void release2();

    void bind(PlaybackCandidate playbackCandidate, RuleHttpClient ruleHttpClient);

    void seekTo(long l);

    void reset();

    void showLoading();
}
