/*
 * Click listener that asks a QuickBrowseActivity to show loading for a captured type string.
 */
package app.home;

import android.view.View;

import app.media.FlagVariant;
import com.garvenix.orgs.ui.home.QuickBrowseActivity;

public final class QuickBrowseClickListener implements View.OnClickListener {

    public final int kind;

    public final QuickBrowseActivity activity;

    public final String type;

    public QuickBrowseClickListener(QuickBrowseActivity quickBrowseActivity, String str, int i4) {
        this.kind = i4;
        this.activity = quickBrowseActivity;
        this.type = str;
    }

    @Override
    public final void onClick(View view) {
        String type = this.type;
        QuickBrowseActivity activity = this.activity;
        // Kind 0 and every other kind run the same code, ending in activity.showLoading(type), so
        // kind never changes what a click does. type and activity are final fields captured at
        // construction and copied to locals first.
        switch (this.kind) {
            case 0:
                FlagVariant spec = QuickBrowseActivity.DEFAULT_SPEC;
                activity.showLoading(type);
                break;
            default:
                FlagVariant spec2 = QuickBrowseActivity.DEFAULT_SPEC;
                activity.showLoading(type);
                break;
        }
    }
}
