/*
 * Runs when an action sheet dialog is dismissed. It removes from host's lifecycle the observer
 * created for the same dialog, resets the BottomSheetManager's record if it still points at this
 * dialog, then invokes the callback.
 */
package app.ui2;

import android.content.DialogInterface;

import java.lang.ref.WeakReference;

import app.data.BottomSheetManager;

public final class DismissCleanup implements DialogInterface.OnDismissListener {
    public final kotlin.jvm.functions.Function0 callback;
    public final com.google.android.material.bottomsheet.BottomSheetDialog dialog;
    public final androidx.appcompat.app.AppCompatActivity host;
    public final BottomSheetManager holderRef;
    public final DialogLifecycleObserver2 observer;

    public DismissCleanup(androidx.appcompat.app.AppCompatActivity activityBase, DialogLifecycleObserver2 dialogLifecycleObserver2, BottomSheetManager bottomSheetManager, com.google.android.material.bottomsheet.BottomSheetDialog actionSheetDialog, kotlin.jvm.functions.Function0 action) {
        this.host = activityBase;
        this.observer = dialogLifecycleObserver2;
        this.holderRef = bottomSheetManager;
        this.dialog = actionSheetDialog;
        this.callback = action;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        this.host.getLifecycle().removeObserver(this.observer);
        BottomSheetManager bottomSheetManager = this.holderRef;
        WeakReference weakReference = (WeakReference) bottomSheetManager.dialogRef;
        // The identity check keeps a newer dialog's record intact when an older dialog's dismissal
        // arrives late. A cleared weak reference yields null and also fails the check, so nothing
        // is reset.
        if ((weakReference != null ? (com.google.android.material.bottomsheet.BottomSheetDialog) weakReference.get() : null) == this.dialog) {
            bottomSheetManager.dialogRef = null;
            bottomSheetManager.dialogState = null;
        }
        // The callback runs on every dismissal, whether or not the record was reset.
        this.callback.invoke();
    }
}
