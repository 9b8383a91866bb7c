/*
 * Callback that reloads the reports screen for an activity and returns Unit.INSTANCE. The kind
 * picks a switch branch, but every branch makes the same loadReports(true) call, so any kind value
 * has the same effect, including values outside 0 to 2.
 */
package app.account;

import kotlin.jvm.functions.Function0;

import com.garvenix.orgs.ui.account.ReportsActivity;

import kotlin.Unit;

public final class ReportsRefresher implements Function0<Unit> {
    public final int kind;
    public final ReportsActivity activity;

    public ReportsRefresher(ReportsActivity reportsActivity, int i) {
        this.kind = i;
        this.activity = reportsActivity;
    }

    @Override
    public final Unit invoke() {
        Unit unit2 = Unit.INSTANCE;
        ReportsActivity reportsActivity = this.activity;
        // Unknown kinds fall to default, which also reloads, so no kind is ever ignored.
        switch (this.kind) {
            case 0:
                int i = ReportsActivity.NONE;
                reportsActivity.loadReports(true);
                return unit2;
            case 1:
                int i2 = ReportsActivity.NONE;
                reportsActivity.loadReports(true);
                return unit2;
            case 2:
                int i3 = ReportsActivity.NONE;
                reportsActivity.loadReports(true);
                return unit2;
            default:
                int i4 = ReportsActivity.NONE;
                reportsActivity.loadReports(true);
                return unit2;
        }
    }
}
