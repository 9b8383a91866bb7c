/*
 * Runs when an action sheet dialog is dismissed. It calls host.K.f with the lifecycle observer
 * created for the same dialog, resets the BottomSheetManager's record if it still points at this
 * dialog, then invokes the callback.
 */
package app.ui2;

import android.content.DialogInterface;

import java.lang.ref.WeakReference;

import D2.BottomSheetManager;

public final class DismissCleanup implements DialogInterface.OnDismissListener {
    public final E7.a_2 callback;
    public final Z4.h_2 dialog;
    public final j.j_2 host;
    public final BottomSheetManager holderRef;
    public final DialogLifecycleObserver2 observer;

    public DismissCleanup(j.j_2 activityBase, DialogLifecycleObserver2 dialogLifecycleObserver2, BottomSheetManager bottomSheetManager, Z4.h_2 actionSheetDialog, E7.a_2 action) {
        this.host = activityBase;
        this.observer = dialogLifecycleObserver2;
        this.holderRef = bottomSheetManager;
        this.dialog = actionSheetDialog;
        this.callback = action;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        this.host.K.f(this.observer);
        BottomSheetManager bottomSheetManager = this.holderRef;
        WeakReference weakReference = (WeakReference) bottomSheetManager.dialogRef;
        // The identity check keeps a newer dialog's record intact when an older dialog's dismissal
        // arrives late. A cleared weak reference yields null and also fails the check, so nothing
        // is reset.
        if ((weakReference != null ? (Z4.h_2) weakReference.get() : null) == this.dialog) {
            bottomSheetManager.dialogRef = null;
            bottomSheetManager.dialogState = null;
        }
        // The callback runs on every dismissal, whether or not the record was reset.
        this.callback.invoke();
    }
}
