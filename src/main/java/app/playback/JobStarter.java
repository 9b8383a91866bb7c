/*
 * Suspend block that restarts a StreamController's timeout job for one request. It acts only if
 * the controller is not released and the captured requestId still equals the controller's
 * generation. It then cancels any running timeoutJob, launches a ProgressTickCoroutine in the
 * controller's scope and stores the new job as timeoutJob.
 */
package app.playback;

import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.functions.Function2;
import kotlin.Unit;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.ResultKt;

public final class JobStarter extends SuspendLambda implements Function2<Object, Object, Object> {
    public final long requestId;
    public final StreamController manager;

    public JobStarter(final StreamController streamController, final long requestId, final Continuation continuation) {
        super(2, continuation);
        this.manager = streamController;
        this.requestId = requestId;
    }

    @Override
    public final Continuation create(final Object obj, final Continuation continuation) {
        return new JobStarter(this.manager, this.requestId, continuation);
    }

    @Override // app.functions.Function2
    public final Object invoke(final Object obj, final Object obj2) {
        return ((JobStarter)this.create((CoroutineScope)obj, (Continuation)obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        final CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        final var controller = this.manager;
        final boolean released = controller.released;
        final Unit unit1 = Unit.INSTANCE;

        if (!released) {
            final long generation = controller.generation;
            final long requestId = this.requestId;
            // Stale requests do nothing. With generation 7, a block made for request 6 returns
            // Unit without touching the job.
            if (requestId == generation) {
                final var timeoutJob = controller.timeoutJob;
                if(timeoutJob != null) {
                    // Cancelling the old job before launching keeps this path from leaving two
                    // tick jobs running for one controller.
                    timeoutJob.cancel(null);
                }

                final var progressTickCoro = new ProgressTickCoroutine(controller, requestId, null);

                // The job is reassigned at once, so a later JobStarter sees and cancels this one.
                controller.timeoutJob = BuildersKt.launch(controller.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, progressTickCoro);
            }
        }
        return unit1;
    }
}
