/*
 * Builds a two-argument suspend block that asks a DLNA renderer for its playback state. invoke
 * makes a fresh copy through create and runs invokeSuspend with Unit. That call sends
 * GetPositionInfo and then GetTransportInfo, and returns both replies as one Pair.
 */
package app.playback;

import app.coroutine.context.Continuation;
import app.coroutine.impl.SuspendLambda2;
import app.functions.SuspendFunction2;
import app.base.CoroutineScope;
import app.cast.DlnaRenderer;
import app.cast.UpnpClient;
import app.coroutines.CoroutineSingletons;
import app.types.Pair;
import app.types.Unit;
import com.bumptech.glide.d_2;

public final class PlaybackInfoCoroutine extends SuspendLambda2 implements SuspendFunction2 {
    public final DlnaRenderer connection;
    public PlaybackInfoCoroutine(final DlnaRenderer dlnaRenderer, final Continuation continuation) {
        super(2, continuation);
        this.connection = dlnaRenderer;
    }

    @Override
    public final Continuation create(final Object obj, final Continuation continuation) {
        // The scope argument is ignored, and only the renderer carries over to the new instance.
        return new PlaybackInfoCoroutine(connection, continuation);
    }

    @Override // app.functions.SuspendFunction2
    public final Object invoke(final Object obj, final Object obj2) {
        return ((PlaybackInfoCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        final CoroutineSingletons coroutineSingletons;
        coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        d_2.M(result);
        final DlnaRenderer dlnaRenderer = this.connection;
        final var transportStateStep1 = UpnpClient.sendCommand(dlnaRenderer, "GetPositionInfo");
        final var transportStateStep2 = UpnpClient.sendCommand(dlnaRenderer, "GetTransportInfo");
        // First holds the position reply and second holds the transport reply. Both commands run
        // one after the other inside this single step, and an exception from either is not caught
        // here.
        return new Pair(transportStateStep1, transportStateStep2);
    }
}
