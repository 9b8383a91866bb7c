/*
 * A deferred action on a PlaybackLoader. Mode 0 cancels it with true, and any other mode restarts
 * it at its startPosition.
 */
package app.playback;

import androidx.lifecycle.Lifecycle;

import app.functions.Action;
import kotlin.Unit;

public final class StateActionRunner implements Action {
    public final int mode;
    public final PlaybackLoader target;
    public StateActionRunner(final PlaybackLoader playbackLoader, final int mode) {
        this.mode = mode;
        this.target = playbackLoader;
    }

    @Override // app.functions.Action
    public final Object invoke() {
        final var mode = this.mode;
        final var unit = Unit.INSTANCE;
        switch (mode) {
            case 0:
                this.target.cancel(true);
                return unit;
            default:
                final PlaybackLoader playbackLoader = this.target;
                // The restart happens only while the activity's lifecycle is at least STARTED.
                // Otherwise nothing happens and Unit is still returned.
                if (playbackLoader.activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    playbackLoader.onSourceSelected(playbackLoader.startPosition);
                }
                return unit;
        }
    }
}
