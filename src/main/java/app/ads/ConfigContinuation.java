/*
 * Keeps runHeartbeatLoop's progress across a suspension. On resume it stores the value, sets
 * state's top bit, and re-enters the loop on the tracker given at construction.
 */
package app.ads;

public final class ConfigContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public int state;
    public final SessionTracker sessionTracker;
    public Object value;

    public ConfigContinuation(SessionTracker sessionTracker, kotlin.coroutines.Continuation continuation) {
        super(continuation);
        this.sessionTracker = sessionTracker;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.value = obj;
        this.state |= Integer.MIN_VALUE;
        return this.sessionTracker.runHeartbeatLoop(this);
    }
}
