/*
 * Single Action class that runs either proceed() or cancel() on one AdCallback, chosen by the
 * integer id fixed at construction.
 */
package app.ads;

import app.functions.Action;
import app.callback.AdCallback;
import kotlin.Unit;

public final class AdCallbackAction implements Action {
    public final int $r8$classId;
    public final AdCallback callback;

    public AdCallbackAction(AdCallback callback, int classId) {
        this.$r8$classId = classId;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        // Each class id stands for one merged callback lambda
        switch (this.$r8$classId) {
            case 0:
                this.callback.proceed();
                return Unit.INSTANCE;
            case 1:
                this.callback.proceed();
                return Unit.INSTANCE;
            case 2:
                this.callback.cancel();
                return Unit.INSTANCE;
            case 3:
                this.callback.proceed();
                return Unit.INSTANCE;
            default:
                this.callback.cancel();
                return Unit.INSTANCE;
        }
    }
}
