/*
 * Whenever the watched view gains focus, shows the keyboard through the activity. On both gain and
 * loss it re-evaluates the send state kept in CommentInputBinding.
 */
package app.comments2;

import android.view.View;

import app.jobs.BaseActivity;
import app.databinding.CommentInputBinding;

public final class FocusChangeListener implements View.OnFocusChangeListener {
    public final BaseActivity callback;
    public final CommentInputBinding state;

    public FocusChangeListener(CommentInputBinding commentState, BaseActivity activityBase) {
        this.state = commentState;
        this.callback = activityBase;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        CommentInputBinding commentState = this.state;
        if (hasFocus) {
            CommentSheetKt.showKeyboard(commentState, this.callback);
        }
        CommentSheetKt.updateSendState(commentState);
    }
}
