/*
 * Callback that refreshes a SubscriptionActivity and returns Unit.INSTANCE. The kind only picks a
 * switch branch: kinds 0, 1 and 2 and every other value all call refresh() on the activity, so the
 * result is the same whatever kind was stored at construction.
 */
package app.account;

import com.garvenix.orgs.ui.account.SubscriptionActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SubscriptionRefresher implements Function0<Unit> {
    public final int kind;
    public final SubscriptionActivity activity;

    public SubscriptionRefresher(SubscriptionActivity subscriptionActivity, int i) {
        this.kind = i;
        this.activity = subscriptionActivity;
    }

    @Override
    public final Unit invoke() {
        Unit unit2 = Unit.INSTANCE;
        SubscriptionActivity subscriptionActivity = this.activity;
        // Values outside 0 to 2, including negative ones, reach default and still refresh.
        switch (this.kind) {
            case 0:
                int i = SubscriptionActivity.DEFAULT_VALUE;
                subscriptionActivity.refresh();
                return unit2;
            case 1:
                int i2 = SubscriptionActivity.DEFAULT_VALUE;
                subscriptionActivity.refresh();
                return unit2;
            case 2:
                int i3 = SubscriptionActivity.DEFAULT_VALUE;
                subscriptionActivity.refresh();
                return unit2;
            default:
                int i4 = SubscriptionActivity.DEFAULT_VALUE;
                subscriptionActivity.refresh();
                return unit2;
        }
    }
}
