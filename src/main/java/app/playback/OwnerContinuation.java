/*
 * Resumable state for PlaybackLoader.resolveSource. Resuming records the result, sets the sign bit
 * of state and re-enters resolveSource with this object.
 */
package app.playback;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import com.garvenix.orgs.data.model.Poster;

public final class OwnerContinuation extends ContinuationImpl {
    public Poster poster;
    public Object result;
    public int state;
    public PlaybackLoader owner;
    /**
     * This loader is passed to resolveSource on every resume. The mutable owner field is never
     * written here.
     */
    public final PlaybackLoader ownerRef;
    public OwnerContinuation(final PlaybackLoader playbackLoader, final Continuation continuation) {
        super(continuation);
        this.ownerRef = playbackLoader;
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.ownerRef.load(this);
    }
}
