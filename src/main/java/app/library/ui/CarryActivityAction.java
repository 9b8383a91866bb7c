/*
 * Zero-argument callback bound to one CarryActivity, with kind choosing the result: kind 0
 * refreshes that activity's list and returns kotlin.Unit.INSTANCE, and any other kind returns the activity's
 * suppliedValue field, read when invoke runs.
 */
package app.library.ui;

import com.garvenix.orgs.ui.library.CarryActivity;

public final class CarryActivityAction implements kotlin.jvm.functions.Function0<Object> {
    // selects which action this instance performs
    public final int kind;
    public final CarryActivity activity;

    public CarryActivityAction(CarryActivity carryActivity, int kind) {
        this.kind = kind;
        this.activity = carryActivity;
    }

    @Override
    public final Object invoke() {
        CarryActivity carryActivity = this.activity;
        switch (this.kind) {
            case 0:
                {
                    // static field read with no further use
                    carryActivity.refreshList();
                    return kotlin.Unit.INSTANCE;
                }
            default:
                // Every kind other than 0 lands here, so 1 and -5 both yield suppliedValue.
                return carryActivity.suppliedValue;
        }
    }
}
