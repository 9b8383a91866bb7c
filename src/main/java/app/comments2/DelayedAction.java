/*
 * Scrolls the comment list to a stored position when run. Mode 0 uses smoothScrollTo and hands any
 * thrown error to d_2.n instead of propagating it. Other modes jump with scrollTo.
 */
package app.comments2;

import app.databinding.CommentInputBinding;

public final class DelayedAction implements Runnable {
    public final int mode;
    public final CommentInputBinding target;
    public final int position;

    public DelayedAction(CommentInputBinding commentState, int position, int mode) {
        this.mode = mode;
        this.target = commentState;
        this.position = position;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                CommentInputBinding commentState = target;
                int pos = position;
                try {
                    commentState.commentsRecycler.smoothScrollToPosition(pos);
                } catch (Throwable error) {
                    kotlin.ResultKt.createFailure(error);
                }
                break;
            default:
                target.commentsRecycler.scrollToPosition(position);
                break;
        }
    }
}
