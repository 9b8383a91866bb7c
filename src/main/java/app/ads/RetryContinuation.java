/*
 * Keeps the state SessionRegistry.ensureSession needs across a suspension. invokeSuspend stores
 * the resumed value, sets the top bit of state without touching the lower bits, and calls
 * ensureSession on the registry again with this object.
 */
package app.ads;

import app.library.ArtifactReport;

public final class RetryContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public boolean flag;
    public SessionRegistry client;
    public String key;
    public ArtifactReport owner;
    public int state;
    public final SessionRegistry registry;
    public Object value;

    public RetryContinuation(SessionRegistry sessionRegistry, kotlin.coroutines.Continuation continuation) {
        super(continuation);
        this.registry = sessionRegistry;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.value = obj;
        this.state |= Integer.MIN_VALUE;
        return this.registry.ensureSession(null, false, this);
    }
}
