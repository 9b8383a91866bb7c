/*
 * Zero-argument callback bound to a MyRatingsActivity. Whatever the kind (0, 1 or any other), it
 * calls exitSelectionMode on the activity and returns kotlin.Unit.INSTANCE, so kind changes neither the effect
 * nor the result.
 */
package app.library.ui;

import com.garvenix.orgs.ui.library.MyRatingsActivity;

public final class MyRatingsAction implements kotlin.jvm.functions.Function0<Object> {
    // selects which action this instance performs
    public final int kind;
    public final MyRatingsActivity activity;

    public MyRatingsAction(MyRatingsActivity myRatingsActivity, int kind) {
        this.kind = kind;
        this.activity = myRatingsActivity;
    }

    @Override
    public final Object invoke() {
        // One shared kotlin.Unit.INSTANCE instance is returned from every branch.
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        MyRatingsActivity myRatingsActivity = this.activity;
        // Because default also exits selection mode, a kind that must behave differently needs its
        // own case added above default.
        switch (this.kind) {
            case 0:
                {
                    // static field read with no further use
                    myRatingsActivity.exitSelectionMode();
                    return unit;
                }
            case 1:
                {
                    myRatingsActivity.exitSelectionMode();
                    return unit;
                }
            default:
                {
                    myRatingsActivity.exitSelectionMode();
                    return unit;
                }
        }
    }
}
