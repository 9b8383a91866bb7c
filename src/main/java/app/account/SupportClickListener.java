/*
 * Click handler for a SupportActivity whose stored kind decides the action: kind 0 closes the
 * screen with finish(), while kind 1 and any other value refresh it.
 */
package app.account;

import android.view.View;

import com.garvenix.orgs.ui.account.SupportActivity;

public final class SupportClickListener implements View.OnClickListener {
    public final int kind;
    public final SupportActivity activity;

    public SupportClickListener(SupportActivity supportActivity, int i) {
        this.kind = i;
        this.activity = supportActivity;
    }

    @Override
    public final void onClick(View view) {
        SupportActivity supportActivity = this.activity;
        // Only kind 0 finishes, and because default matches case 1, any unrecognised kind behaves
        // as a refresh button.
        switch (this.kind) {
            case 0:
                int i = SupportActivity.DEFAULT_VALUE;
                supportActivity.finish();
                return;
            case 1:
                int i2 = SupportActivity.DEFAULT_VALUE;
                supportActivity.refresh();
                return;
            default:
                int i3 = SupportActivity.DEFAULT_VALUE;
                supportActivity.refresh();
                return;
        }
    }
}
