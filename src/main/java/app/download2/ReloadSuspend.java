/*
 * Coroutine body that, like LoadSuspend, resolves an id for an activity through
 * ChannelCopier.resolveAlias and returns the result. create builds a new instance carrying the
 * same activity and id for the given completion. invoke runs it immediately with Unit.
 * invokeSuspend never reports a suspension, so the lookup's value is returned directly.
 */
package app.download2;

import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import app.download.ChannelCopier;

import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import ui.ActivityBase;

public final class ReloadSuspend extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ActivityBase activity;
    public final String id;

    public ReloadSuspend(ActivityBase activityBase, String str, Continuation completion) {
        super(2, completion);
        this.activity = activityBase;
        this.id = str;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        return new ReloadSuspend(this.activity, this.id, completion);
    }

    @Override
    public final Object invoke(Object obj, Object completion) {
        return ((ReloadSuspend) create((CoroutineScope) obj, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Applied to the incoming result before the lookup.
        com.bumptech.glide.d_2.M(obj);
        return ChannelCopier.resolveAlias(this.activity, this.id);
    }
}
