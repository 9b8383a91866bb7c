/*
 * Click listener for a SectionActivity in which kind picks the action: kind 0 closes the activity,
 * and any other kind queues a SectionRefreshCallback through SnackbarHelperKt.runAction so that
 * the section's items are reloaded.
 */
package ui.filter;

import android.view.View;

import app.ui2.SnackbarHelperKt;

import com.garvenix.orgs.ui.catalog.SectionActivity;

import java.util.WeakHashMap;

public final class SectionClickListener implements View.OnClickListener {
    public final int kind;
    public final SectionActivity activity;

    public SectionClickListener(SectionActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        SectionActivity sectionActivity = this.activity;
        switch (this.kind) {
            case 0: {
                int i = SectionActivity.defaultPage;
                sectionActivity.finish();
                return;
            }
            default: {
                int i = SectionActivity.defaultPage;
                WeakHashMap pending = SnackbarHelperKt.registry;
                // The callback's kind of 2 does not change its behaviour, because
                // SectionRefreshCallback.invoke always reloads with true.
                SnackbarHelperKt.runAction(new SectionRefreshCallback(sectionActivity, 2));
                return;
            }
        }
    }
}
