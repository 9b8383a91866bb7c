/*
 * Builds a two-argument suspend block that asks a DLNA renderer for its playback state. invoke
 * makes a fresh copy through create and runs invokeSuspend with Unit. That call sends
 * GetPositionInfo and then GetTransportInfo, and returns both replies as one Pair.
 */
package app.playback;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import app.cast.DlnaRenderer;
import app.cast.UpnpClient;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.ResultKt;

public final class PlaybackInfoCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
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

    @Override
    public final Object invoke(final Object obj, final Object obj2) {
        return ((PlaybackInfoCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        final CoroutineSingletons coroutineSingletons;
        coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(result);
        final DlnaRenderer dlnaRenderer = this.connection;
        final var transportStateStep1 = UpnpClient.INSTANCE.sendCommand(dlnaRenderer, "GetPositionInfo");
        final var transportStateStep2 = UpnpClient.INSTANCE.sendCommand(dlnaRenderer, "GetTransportInfo");
        // First holds the position reply and second holds the transport reply. Both commands run
        // one after the other inside this single step, and an exception from either is not caught
        // here.
        return new Pair(transportStateStep1, transportStateStep2);
    }
}
