/*
 * Continuation state for HistorySync.syncHistory. On resume it stores the result, sets the sign
 * bit of suspendFlags and calls syncHistory again with itself, so the call continues from the
 * saved fields.
 */
package app.library;

import kotlin.coroutines.Continuation;

import java.util.List;

public final class SuspendContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public HistorySync syncHelper;
    public Owner requestState;
    public Object resultValue;
    public int suspendFlags;
    public List pendingItems;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.resultValue = obj;
        this.suspendFlags |= Integer.MIN_VALUE;
        HistorySync instance = HistorySync.INSTANCE;
        return HistorySync.syncHistory(null, this);
    }

    public SuspendContinuation(Continuation completion) {
        super(completion);
    }
}
