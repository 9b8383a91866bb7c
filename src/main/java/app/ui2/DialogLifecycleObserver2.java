/*
 * A lifecycle observer tied to one action sheet dialog. Only onDestroy does any work, and the
 * other callbacks are empty. On destroy it clears the BottomSheetManager's dialog record if that
 * record still refers to this dialog, dismisses the dialog, and invokes the callback.
 * DismissCleanup does the same record reset when the dialog is dismissed.
 */
package app.ui2;

import java.lang.ref.WeakReference;

import app.data.BottomSheetManager;

public final class DialogLifecycleObserver2 implements androidx.lifecycle.DefaultLifecycleObserver {
    public final kotlin.jvm.functions.Function0 callback;
    public final com.google.android.material.bottomsheet.BottomSheetDialog dialog;
    public final BottomSheetManager holderRef;

    public DialogLifecycleObserver2(BottomSheetManager bottomSheetManager, com.google.android.material.bottomsheet.BottomSheetDialog actionSheetDialog, kotlin.jvm.functions.Function0 action) {
        this.holderRef = bottomSheetManager;
        this.dialog = actionSheetDialog;
        this.callback = action;
    }

    @Override
    public final void onCreate(androidx.lifecycle.LifecycleOwner owner) {
    }

    @Override
    public final void onResume(androidx.lifecycle.LifecycleOwner owner) {
    }

    @Override
    public final void onPause(androidx.lifecycle.LifecycleOwner owner) {
    }

    @Override
    public final void onDestroy(androidx.lifecycle.LifecycleOwner owner) {
        BottomSheetManager bottomSheetManager = this.holderRef;
        WeakReference weakReference2 = (WeakReference) bottomSheetManager.dialogRef;
        com.google.android.material.bottomsheet.BottomSheetDialog actionSheetDialog = weakReference2 != null ? (com.google.android.material.bottomsheet.BottomSheetDialog) weakReference2.get() : null;
        com.google.android.material.bottomsheet.BottomSheetDialog actionSheetDialog2 = this.dialog;
        // The comparison is by identity, so destroying an owner whose dialog was already replaced
        // leaves the newer record alone. A cleared weak reference never matches.
        if (actionSheetDialog == actionSheetDialog2) {
            bottomSheetManager.dialogRef = null;
            bottomSheetManager.dialogState = null;
        }
        // The dismiss call is wrapped so that a throw from it cannot skip the callback. The
        // throwable is passed to com.bumptech.glide.d_2.n instead of propagating.
        try {
            actionSheetDialog2.dismiss();
        } catch (Throwable th) {
            kotlin.ResultKt.createFailure(th);
        }
        // The callback runs once per destroy, after the record reset and the dismiss attempt,
        // whatever their outcome.
        this.callback.invoke();
    }

    @Override
    public final void onStart(androidx.lifecycle.LifecycleOwner owner) {
    }

    @Override
    public final void onStop(androidx.lifecycle.LifecycleOwner owner) {
    }
}
