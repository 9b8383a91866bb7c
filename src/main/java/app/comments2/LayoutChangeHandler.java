/*
 * Calls updateListHeight whenever the observed view's layout changes. Every mode does the same,
 * and the bounds arguments are ignored.
 */
package app.comments2;

import android.view.View;

import app.mention.MentionSuggestions;

public final class LayoutChangeHandler implements View.OnLayoutChangeListener {
    public final int mode;
    public final MentionSuggestions owner;

    public LayoutChangeHandler(MentionSuggestions owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (mode) {
            case 0:
                owner.updateListHeight();
                break;
            default:
                owner.updateListHeight();
                break;
        }
    }
}
