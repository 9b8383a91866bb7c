/*
 * Dismiss handler whose kind chooses the target. Kind 0 resumes a waiting continuation with null,
 * so a suspended caller learns the dialog closed without a choice. Any other kind passes the
 * dismissal on to a ProgressSheet.
 */
package app.download2;

import android.app.Dialog;
import android.content.DialogInterface;

import kotlinx.coroutines.CancellableContinuation;

import fragment.ProgressSheet;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final Object target;
    public final int kind;

    public DismissListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0:
                CancellableContinuation continuation = (CancellableContinuation) this.target;
                // Checking isActive first avoids resuming a continuation that was already resumed
                // or cancelled.
                if (continuation.isActive()) {
                    continuation.resumeWith(null);
                }
                break;
            default:
                ProgressSheet sheet = (ProgressSheet) this.target;
                Dialog dialog = sheet.dialog;
                // The dismissal is forwarded only while the sheet still holds a dialog.
                if (dialog != null) {
                    sheet.onDismiss(dialog);
                }
                break;
        }
    }
}
