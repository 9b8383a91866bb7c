/*
 * On dialog cancel, runs the MessageDialog's dialogJob at most once, using the dialog's shared
 * isDismissing flag as the guard.
 */
package app.ui2;

import android.content.DialogInterface;

public final class CancelCallback implements DialogInterface.OnCancelListener {
    public final MessageDialog owner;

    public CancelCallback(MessageDialog messageDialog) {
        this.owner = messageDialog;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        MessageDialog messageDialog = this.owner;
        // The flag is set before the job runs. A repeated cancel, or any other path that checks
        // isDismissing, therefore cannot run the job again. A null job is simply skipped.
        if (!messageDialog.isDismissing) {
            messageDialog.isDismissing = true;
            kotlin.jvm.functions.Function0 action = messageDialog.dialogJob;
            if (action != null) {
                action.invoke();
            }
        }
    }
}
