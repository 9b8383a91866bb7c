/*
 * Carries SessionRegistry.invalidateIfChanged's state across a suspension. On resume it stores the
 * value, sets state's top bit while keeping its lower bits, and calls invalidateIfChanged again
 * with null and this object.
 */
package app.ads;

public final class ServiceContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public kotlinx.coroutines.sync.Mutex latch;
    public String observer;
    public SessionRegistry owner;
    public int state;
    public final SessionRegistry registry;
    public Object value;

    public ServiceContinuation(SessionRegistry sessionRegistry, kotlin.coroutines.Continuation continuation) {
        super(continuation);
        this.registry = sessionRegistry;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.value = obj;
        this.state |= Integer.MIN_VALUE;
        return this.registry.invalidateIfChanged(null, this);
    }
}
