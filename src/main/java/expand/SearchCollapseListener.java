package expand;

import android.app.Activity;
import android.view.MenuItem;

/**
 * The search field of a site's search screen: it opens with the screen, and closing it leaves the
 * screen. screen names the calling screen; all behave alike.
 */
public final class SearchCollapseListener implements MenuItem.OnActionExpandListener {
    public final Activity activity;
    public final int screen;

    public SearchCollapseListener(Activity activity, int screen) {
        this.activity = activity;
        this.screen = screen;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        activity.finish();
        return true;
    }
}
