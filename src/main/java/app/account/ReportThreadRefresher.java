/*
 * Callback that reloads a report thread and returns Unit.INSTANCE. The stored kind selects a
 * switch branch, yet every branch, default included, calls loadThread() on the same
 * ReportThreadActivity, so the kind passed to the constructor does not change the outcome.
 */
package app.account;

import kotlin.jvm.functions.Function0;

import com.garvenix.orgs.ui.account.ReportThreadActivity;

import kotlin.Unit;

public final class ReportThreadRefresher implements Function0<Unit> {
    public final int kind;
    public final ReportThreadActivity activity;

    public ReportThreadRefresher(ReportThreadActivity reportThreadActivity, int i) {
        this.kind = i;
        this.activity = reportThreadActivity;
    }

    @Override
    public final Unit invoke() {
        Unit unit2 = Unit.INSTANCE;
        ReportThreadActivity reportThreadActivity = this.activity;
        // Kinds beyond 0 to 2, and negative ones, fall to default and still reload the thread.
        switch (this.kind) {
            case 0:
                int i = ReportThreadActivity.NO_ID;
                reportThreadActivity.loadThread();
                return unit2;
            case 1:
                int i2 = ReportThreadActivity.NO_ID;
                reportThreadActivity.loadThread();
                return unit2;
            case 2:
                int i3 = ReportThreadActivity.NO_ID;
                reportThreadActivity.loadThread();
                return unit2;
            default:
                int i4 = ReportThreadActivity.NO_ID;
                reportThreadActivity.loadThread();
                return unit2;
        }
    }
}
