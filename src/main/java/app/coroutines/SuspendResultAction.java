/*
 * Coroutine lambda whose only step passes the resume result to M and returns that same value
 * unchanged.
 */
package app.coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class SuspendResultAction extends SuspendLambda {
    public SuspendResultAction(Continuation completion) {
        super(1, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
        return result;
    }
}
