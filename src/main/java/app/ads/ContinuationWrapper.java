/*
 * Continuation state for the suspending a() call on this$0: the public fields keep that call's
 * locals and its label across suspension.
 */
package app.ads;

import com.google.android.gms.internal.ads.jy;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import app.functions.Function1;
import kotlinx.coroutines.sync.Mutex;

public final class ContinuationWrapper extends ContinuationImpl {
    public jy target;
    public String key;
    public Function1 block;
    public Mutex mutex;
    public Object $result;
    public int label;
    public final jy this$0;

    public ContinuationWrapper(jy loader, ContinuationImpl completion) {
        super(completion);
        this.this$0 = loader;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Store the result, flag the resume and re-enter the suspending call
        this.$result = result;
        // OR-ing in the sign bit keeps the low bits intact, so label 1 becomes 0x80000001 and the
        // resume point survives.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.a(null, null, this);
    }
}
