/*
 * Callback that asks its SectionActivity to reload items with the flag set to true and then
 * returns the shared unit value; SectionClickListener hands one to SnackbarHelperKt.runAction.
 */
package ui.filter;

import com.garvenix.orgs.ui.catalog.SectionActivity;

/**
 * Reloads the section's items. Every kind does the same.
 */
public final class SectionRefreshCallback implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public final int kind;
    public final SectionActivity activity;

    public SectionRefreshCallback(SectionActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final kotlin.Unit invoke() {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        SectionActivity sectionActivity = this.activity;
        int i = SectionActivity.defaultPage;
        sectionActivity.loadItems(true);
        return unit;
    }
}
