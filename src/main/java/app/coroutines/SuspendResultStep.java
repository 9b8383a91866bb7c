/*
 * Continuation step bound to a given coroutine context. On resume it passes the value to M
 * and returns that same value unchanged as its result.
 */
package app.coroutines;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.Continuation;

public final class SuspendResultStep extends ContinuationImpl {
    public SuspendResultStep(Continuation continuation, CoroutineContext coroutineContextNode) {
        super(continuation, coroutineContextNode);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        kotlin.ResultKt.throwOnFailure(obj);
        return obj;
    }
}
