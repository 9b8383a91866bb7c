/*
 * Clears a view's pending action in response to an s5.g_2 callback, but only while the view's tag
 * is still this listener's WeakViewTag.
 */
package app.ui2;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public final class TagClearListener extends Snackbar.Callback {
    public final View view;
    public final WeakViewTag tagHolder;

    public TagClearListener(View view, WeakViewTag weakViewTag) {
        this.view = view;
        this.tagHolder = weakViewTag;
    }

    @Override
    public final void onDismissed(Snackbar tag, int i) {
        // Code 4 is ignored. For any other code, the identity check stops a stale listener from
        // clearing a newer tag set on the same view.
        if (i != 4) {
            View view = this.view;
            if (view.getTag(2131363378) == this.tagHolder) {
                SnackbarHelperKt.clearPendingAction(view);
            }
        }
    }
}
