/*
 * Zero-argument callback bound to a MyRatingsActivity. Whatever the kind (0, 1 or any other), it
 * calls exitSelectionMode on the activity and returns r7.j_2.a, so kind changes neither the effect
 * nor the result.
 */
package app.library.ui;

import com.garvenix.orgs.ui.library.MyRatingsActivity;

public final class MyRatingsAction implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    // selects which action this instance performs
    public final int kind;
    public final MyRatingsActivity activity;

    public MyRatingsAction(MyRatingsActivity myRatingsActivity, int kind) {
        this.kind = kind;
        this.activity = myRatingsActivity;
    }

    @Override
    public final kotlin.Unit invoke() {
        // One shared r7.j_2.a instance is returned from every branch.
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        MyRatingsActivity myRatingsActivity = this.activity;
        // Because default also exits selection mode, a kind that must behave differently needs its
        // own case added above default.
        switch (this.kind) {
            case 0:
                {
                    // static field read with no further use
                    int initialPosition = MyRatingsActivity.initialPosition;
                    myRatingsActivity.exitSelectionMode();
                    return unit;
                }
            case 1:
                {
                    int initialPosition = MyRatingsActivity.initialPosition;
                    myRatingsActivity.exitSelectionMode();
                    return unit;
                }
            default:
                {
                    int initialPosition = MyRatingsActivity.initialPosition;
                    myRatingsActivity.exitSelectionMode();
                    return unit;
                }
        }
    }
}
