/*
 * Suspend block that looks up a stream for the input string through YoutubeExtractor and turns any
 * failure into null instead of an exception. create keeps the scope argument in scopeValue, and
 * invoke runs a fresh copy with Unit.
 */
package app.playback;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import app.stream.YoutubeExtractor;
import app.capture.Failure;
import kotlin.Unit;
import kotlin.ResultKt;

public final class SafeParseCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String input;
    public Object scopeValue;

    public SafeParseCoroutine(final String input, final Continuation continuation) {
        super(2, continuation);
        this.input = input;
    }

    @Override
    public final Continuation create(final Object obj, final Continuation continuation) {
        final SafeParseCoroutine safeParseCoroutine = new SafeParseCoroutine(this.input, continuation);
        safeParseCoroutine.scopeValue = obj;
        return safeParseCoroutine;
    }

    @Override // app.functions.Function2
    public final Object invoke(final Object obj, final Object obj2) {
        return ((SafeParseCoroutine) this.create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        final CoroutineSingletons coroutineSingletons;
        Object outcome;

        coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(result);

        final CoroutineScope coroutineScope = (CoroutineScope)this.scopeValue;

        final String input = this.input;
        try {
            // Any Throwable here, including errors, is caught below, so the extractor call never
            // throws out of this block.
            outcome = YoutubeExtractor.getStreamForVideo(input);
        }
        catch(final Throwable t) {
            outcome = null;
        }

        // A thrown error becomes null. An outcome that is a Failure becomes null, and any
        // other value, including a direct null, is returned unchanged.
        return outcome instanceof Failure ? null : outcome;
    }
}
