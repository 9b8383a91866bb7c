/*
 * One runnable class covers four deferred view actions chosen by action. Case 0 passes the view to
 * V.F_2.c, case 1 requests the soft keyboard, case 2 moves the pivot to the bottom edge, and any
 * other value makes the view visible.
 */
package app.ui2;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.garvenix.orgs.ui.search.SearchActivity;
import app.artwork.ViewUtils;

import java.util.WeakHashMap;

public final class ViewActionRunnable implements java.lang.Runnable {
    public final int action;
    public final View view;

    public ViewActionRunnable(View view, int i) {
        this.action = i;
        this.view = view;
    }

    @Override // java.lang.Runnable
    public final void run() {
        View view = this.view;
        switch (this.action) {
            case 0:
                androidx.core.view.ViewCompat.requestApplyInsets(view);
                return;
            case 1:
                ((InputMethodManager) androidx.core.content.ContextCompat.getSystemService(view.getContext(), InputMethodManager.class)).showSoftInput(view, 1);
                return;
            case 2:
                int i = SearchActivity.DEFAULT_FILTER_TYPE;
                // Setting pivot Y to the current height anchors later scaling or rotation on the
                // bottom edge. A view not yet laid out has height 0, which puts the pivot at the
                // top.
                view.setPivotY(view.getHeight());
                return;
            default:
                // The view is removed from ViewUtils.pendingRunnables before it is shown, with 0
                // being View.VISIBLE, so the map no longer holds it once this runs.
                ViewUtils.pendingRunnables.remove(view);
                view.setVisibility(0);
                return;
        }
    }
}
