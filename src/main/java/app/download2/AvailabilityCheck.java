/*
 * Runs a caller-supplied boolean check against a Context as a coroutine body and returns its
 * answer. create copies the check and context into a fresh instance bound to the given scope.
 * invoke builds that instance and runs invokeSuspend straight away with Unit. invokeSuspend calls
 * the check once without ever reporting a suspension, so its return value is the lambda's result.
 */
package app.download2;

import android.content.Context;

import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

import kotlin.coroutines.jvm.internal.SuspendLambda;
import core.Failure;
import kotlin.Unit;
import app.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class AvailabilityCheck extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Function1 check;

    public final Context context;
    /**
     * Set only by create; it is read into a local but plays no part in the check.
     */
    public Object scope;

    public AvailabilityCheck(Function1 check, Context context, Continuation completion) {
        super(2, completion);
        this.check = check;
        this.context = context;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        AvailabilityCheck availabilityCheck = new AvailabilityCheck(this.check, this.context, completion);
        availabilityCheck.scope = obj;
        return availabilityCheck;
    }

    @Override
    public final Object invoke(Object obj, Object completion) {
        return ((AvailabilityCheck) create((CoroutineScope) obj, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object result;
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        com.bumptech.glide.d_2.M(obj);
        CoroutineScope coroutineScope = (CoroutineScope) this.scope;
        // A throwing check does not propagate out of this method: the catch turns the throwable
        // into a value instead.
        try {
            Function1 check = this.check;
            result = (Boolean) check.invoke(this.context);
            result.getClass();
        } catch (Throwable e) {
            result = com.bumptech.glide.d_2.n(e);
        }
        // Any Failure is replaced by Boolean.FALSE, so a broken check reads as "not available"
        // rather than as an error.
        if (result instanceof Failure) {
            result = Boolean.FALSE;
        }
        return result;
    }
}
