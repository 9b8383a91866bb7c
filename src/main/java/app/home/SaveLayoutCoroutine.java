/*
 * Suspend lambda that saves a home layout through HomeLayoutStore.instance.saveHomeLayout, using
 * the layout id, manifest, section list and timestamp it was built with. create makes a fresh copy
 * bound to a new continuation and scope. invoke runs that copy's body at once, and the body
 * finishes without suspending.
 */
package app.home;

import com.garvenix.orgs.data.model.HomeLayoutManifest;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class SaveLayoutCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object scope;
    public final String layoutId;
    public final HomeLayoutManifest layoutManifest;
    public final ArrayList sections;
    public final long timestamp;

    public SaveLayoutCoroutine(String layoutId, HomeLayoutManifest layoutManifest, ArrayList sections, long timestamp, Continuation continuation) {
        // Arity 2 matches Function2: the scope and the continuation.
        super(2, continuation);
        this.layoutId = layoutId;
        this.layoutManifest = layoutManifest;
        this.sections = sections;
        this.timestamp = timestamp;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        SaveLayoutCoroutine saveLayoutCoroutine = new SaveLayoutCoroutine(this.layoutId, this.layoutManifest, this.sections, this.timestamp, continuation);
        // invokeSuspend later reads this scope back from the copy.
        saveLayoutCoroutine.scope = obj;
        return saveLayoutCoroutine;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        SaveLayoutCoroutine saveLayoutCoroutine = (SaveLayoutCoroutine) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        // The body runs synchronously on the new copy, so invoke returns Unit only after the save
        // attempt has ended.
        saveLayoutCoroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(obj);
        CoroutineScope coroutineScope = (CoroutineScope) this.scope;
        // A Throwable thrown by the save is caught and passed to d_2.n.
        try {
            HomeLayoutCache.INSTANCE.save(this.layoutId, this.layoutManifest, this.sections, this.timestamp);
        } catch (Throwable th) {
            kotlin.ResultKt.createFailure(th);
        }
        return Unit.INSTANCE;
    }
}
