/*
 * Resumable state for PlayerActivity.loadNonEmptySeasons. Resuming stores the result, sets the
 * sign bit of state and calls loadNonEmptySeasons on the activity with this object.
 */
package app.playback;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import com.garvenix.orgs.ui.player.PlayerActivity;

import java.io.UnsupportedEncodingException;

public final class ActivityInvokeContinuation extends ContinuationImpl {
    public final PlayerActivity activity;
    public Object result;
    public int state;
    public ActivityInvokeContinuation(final PlayerActivity playerActivity, final Continuation continuation) {
        super(continuation);
        this.activity = playerActivity;
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        final int[] timerOptions = PlayerActivity.sleepTimerMinutes;
        // Any PolicyException or UnsupportedEncodingException from the call passes straight
        // through to the resumer.
        return this.activity.loadNonEmptySeasons(this);
    }
}
