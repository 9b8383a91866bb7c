/*
 * Click handler for a sheet choice: it resumes the waiting continuation with the int result fixed
 * at construction, then dismisses the dialog.
 */
package app.download2;

import android.view.View;

import kotlinx.coroutines.CancellableContinuation;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class ResumeClickListener implements View.OnClickListener {
    public final CancellableContinuation continuation;
    public final BottomSheetDialog dialog;
    public final int result;

    public ResumeClickListener(CancellableContinuation continuation, int i, BottomSheetDialog actionSheetDialog) {
        this.continuation = continuation;
        this.result = i;
        this.dialog = actionSheetDialog;
    }

    @Override
    public final void onClick(View view) {
        CancellableContinuation continuation = this.continuation;
        // Checking isActive first prevents a second resume when the continuation is already done.
        // The dialog is dismissed either way.
        if (continuation.isActive()) {
            continuation.resumeWith(this.result);
        }
        this.dialog.dismiss();
    }
}
