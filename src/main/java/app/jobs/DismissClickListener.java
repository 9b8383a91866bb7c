/*
 * Closes one com.google.android.material.bottomsheet.BottomSheetDialog dialog when the view this listener is attached to is clicked. The dialog is
 * captured at construction and used on every click.
 */
package app.jobs;

import android.view.View;

/** Dismisses the captured dialog on click. */
public final class DismissClickListener implements View.OnClickListener {
    /**
     * kind is stored but does not change the outcome. Cases 0 through 18 and the default all call
     * dismiss on the same dialog.
     */
    public final int kind;
    public final com.google.android.material.bottomsheet.BottomSheetDialog dialog;

    public DismissClickListener(com.google.android.material.bottomsheet.BottomSheetDialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // The field is final, so every click goes to the dialog given to the constructor. Repeated
        // clicks call dismiss again on that same instance.
        com.google.android.material.bottomsheet.BottomSheetDialog dialog = this.dialog;
    switch (kind) {
        // A new kind value needs no case of its own, because the default branch already dismisses.
        case 0: {
            dialog.dismiss();
            break;
        }
        case 1: {
            dialog.dismiss();
            break;
        }
        case 2: {
            dialog.dismiss();
            break;
        }
        case 3: {
            dialog.dismiss();
            break;
        }
        case 4: {
            dialog.dismiss();
            break;
        }
        case 5: {
            dialog.dismiss();
            break;
        }
        case 6: {
            dialog.dismiss();
            break;
        }
        case 7: {
            dialog.dismiss();
            break;
        }
        case 8: {
            dialog.dismiss();
            break;
        }
        case 9: {
            dialog.dismiss();
            break;
        }
        case 10: {
            dialog.dismiss();
            break;
        }
        case 11: {
            dialog.dismiss();
            break;
        }
        case 12: {
            dialog.dismiss();
            break;
        }
        case 13: {
            dialog.dismiss();
            break;
        }
        case 14: {
            dialog.dismiss();
            break;
        }
        case 15: {
            dialog.dismiss();
            break;
        }
        case 16: {
            dialog.dismiss();
            break;
        }
        case 17: {
            dialog.dismiss();
            break;
        }
        case 18: {
            dialog.dismiss();
            break;
        }
        default: {
            dialog.dismiss();
            break;
        }
    }
}
}
