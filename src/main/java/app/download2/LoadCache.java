/*
 * Coroutine body that returns whatever ChannelCopier.findSavedMedia yields for a context and a
 * download item, with no disk fallback. create copies both fields into a new instance for the
 * given completion and ignores the scope object. invoke builds that instance and runs
 * invokeSuspend with Unit. That call returns the lookup directly and never reports a suspension.
 */
package app.download2;

import android.content.Context;

import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import app.download.ChannelCopier;
import app.download.DownloadItem;

import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class LoadCache extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Context context;
    public final DownloadItem item;

    public LoadCache(Context context, DownloadItem downloadItem, Continuation completion) {
        super(2, completion);
        this.context = context;
        this.item = downloadItem;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        return new LoadCache(this.context, this.item, completion);
    }

    @Override
    public final Object invoke(Object obj, Object completion) {
        return ((LoadCache) create((CoroutineScope) obj, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Applied to the incoming result before the lookup, as in the other lambdas here.
        kotlin.ResultKt.throwOnFailure(obj);
        return ChannelCopier.findSavedMedia(this.context, this.item);
    }
}
