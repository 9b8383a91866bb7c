/*
 * Carries SessionRegistry.postDeviceStatus's state across a suspension. On resume it stores the
 * value, sets state's top bit, and calls the method again, letting any JSONException it throws
 * propagate.
 */
package app.ads;

import org.json.JSONException;

public final class ParseContinuation extends x7.c_2 {
    public SessionRegistry instance;
    public p7.c_2 request;
    public int state;
    public Object value;

    public ParseContinuation(v7.d_2 continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) throws JSONException {
        this.value = obj;
        this.state |= Integer.MIN_VALUE;
        SessionRegistry sessionRegistry = SessionRegistry.INSTANCE;
        return SessionRegistry.postDeviceStatus(this);
    }
}
