/*
 * Carries SessionTracker.sendHeartbeat's state across a suspension. On resume it records the
 * value, sets state's top bit while keeping its lower bits, and re-enters sendHeartbeat on the
 * tracker given at construction.
 */
package app.ads;

public final class ProfileContinuation extends x7.c_2 {
    public p7.c_2 impl;
    public String request;
    public int state;
    public final SessionTracker sessionTracker;
    public SessionTracker tracker;
    public Object value;

    public ProfileContinuation(SessionTracker sessionTracker, x7.c_2 continuation) {
        super(continuation);
        this.sessionTracker = sessionTracker;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.value = obj;
        this.state |= Integer.MIN_VALUE;
        return this.sessionTracker.sendHeartbeat(this);
    }
}
