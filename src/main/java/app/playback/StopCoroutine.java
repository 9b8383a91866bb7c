/*
 * Suspend block that sends a Stop command to a DLNA renderer and always completes with Unit.
 * create keeps the scope argument in the result field, and invoke runs a fresh copy with Unit. Any
 * Throwable from the command is caught and handed to d_2.n, whose value is not used.
 */
package app.playback;

import app.coroutine.context.Continuation;
import app.coroutine.impl.SuspendLambda2;
import app.coroutines.CoroutineSingletons;
import app.functions.SuspendFunction2;
import app.base.CoroutineScope;
import app.cast.DlnaRenderer;
import app.cast.UpnpClient;
import app.types.Unit;
import com.bumptech.glide.d_2;

public final class StopCoroutine extends SuspendLambda2 implements SuspendFunction2 {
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

    @Override // app.functions.SuspendFunction2
    public final Object invoke(final Object obj, final Object obj2) {
        return ((StopCoroutine)this.create((CoroutineScope) obj, (Continuation)obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(final Object coroutineResult) {
        final CoroutineSingletons coroutineSingletons;
        final Throwable exception;
        coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        d_2.M(coroutineResult);
        final CoroutineScope $this$runCatching = (CoroutineScope) this.result;

        final DlnaRenderer dlnaRenderer = this.connection;
        try {
            UpnpClient.sendCommand(dlnaRenderer, "Stop");
            // Success and failure both return Unit, so callers cannot tell whether the renderer
            // stopped.
            return Unit.INSTANCE;
        }
        catch(final Throwable throwable) {
            exception = throwable;
        }
        final Object coroutineResult2 = d_2.n(exception);
        return Unit.INSTANCE;
    }
}
