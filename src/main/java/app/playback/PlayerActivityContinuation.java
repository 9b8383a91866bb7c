/*
 * Holds the resumable state for PlayerActivity.loadSources. Resuming stores the result, flags
 * state and calls loadSources again with this same object.
 */
package app.playback;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import com.garvenix.orgs.data.model.Poster;
import com.garvenix.orgs.ui.player.PlayerActivity;

public final class PlayerActivityContinuation extends ContinuationImpl {
    public PlayerActivity activity;
    public Poster poster;
    public String title;
    public Object result;
    public int state;
    public final PlayerActivity playerActivity;
    public PlayerActivityContinuation(final PlayerActivity playerActivity, final Continuation continuation) {
        super(continuation);
        this.playerActivity = playerActivity;
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        // Sets only the sign bit and leaves the lower bits of state unchanged.
        this.state |= Integer.MIN_VALUE;
        return PlayerActivity.loadSources(this.playerActivity, this);
    }
}
