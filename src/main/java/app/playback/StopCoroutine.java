/*
 * Suspend block that sends a Stop command to a DLNA renderer and always completes with Unit.
 * create keeps the scope argument in the result field, and invoke runs a fresh copy with Unit. Any
 * Throwable from the command is caught and made a failure value, which is not used.
 */
package app.playback;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import app.cast.DlnaRenderer;
import app.cast.UpnpClient;
import kotlin.Unit;
import kotlin.ResultKt;

public final class StopCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final DlnaRenderer connection;
    /**
     * Despite its name, this holds the CoroutineScope passed to create, and invokeSuspend reads it
     * back as a scope.
     */
    public Object result;

    public StopCoroutine(final DlnaRenderer renderer, final Continuation continuation) {
        super(2, continuation);
        this.connection = renderer;
    }

    @Override
    public final Continuation create(final Object obj, final Continuation continuation) {
        final StopCoroutine coroutine = new StopCoroutine(this.connection, continuation);
        coroutine.result = obj;
        return coroutine;
    }

    @Override
    public final Object invoke(final Object obj, final Object obj2) {
        return ((StopCoroutine)this.create((CoroutineScope) obj, (Continuation)obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(final Object coroutineResult) {
        final CoroutineSingletons coroutineSingletons;
        final Throwable exception;
        coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(coroutineResult);
        final CoroutineScope $this$runCatching = (CoroutineScope) this.result;

        final DlnaRenderer dlnaRenderer = this.connection;
        try {
            UpnpClient.INSTANCE.sendCommand(dlnaRenderer, "Stop");
            // Success and failure both return Unit, so callers cannot tell whether the renderer
            // stopped.
            return Unit.INSTANCE;
        }
        catch(final Throwable throwable) {
            exception = throwable;
        }
        final Object coroutineResult2 = ResultKt.createFailure(exception);
        return Unit.INSTANCE;
    }
}
