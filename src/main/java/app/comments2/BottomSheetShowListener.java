/*
 * When the action sheet dialog is shown, sets its own window's soft-input mode and passes false
 * with the separately supplied window to c_2.K. It then passes 3 to the behavior's H and the peek
 * height to its G. CommentSheetKt.setSheetHeight receives that same height, and finally the
 * supplied window's decor view goes to ViewCompatHelper.refresh.
 */
package app.comments2;

import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import app.databinding.CommentInputBinding;

import java.util.WeakHashMap;

import androidx.core.view.ViewCompat;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class BottomSheetShowListener implements DialogInterface.OnShowListener {
    public final int peekHeight;
    public final BottomSheetDialog dialog;
    public final Window window;
    public final CommentInputBinding settings;

    public BottomSheetShowListener(BottomSheetDialog actionSheetDialog, Window window, int peekHeight, CommentInputBinding commentState) {
        this.dialog = actionSheetDialog;
        this.window = window;
        this.peekHeight = peekHeight;
        this.settings = commentState;
    }

    @Override
    // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        BottomSheetDialog actionSheetDialog = this.dialog;
        Window window = actionSheetDialog.getWindow();
        if (window != null) {
            // Uses the dialog's window, not the stored one. 48 is SOFT_INPUT_ADJUST_NOTHING.
            window.setSoftInputMode(48);
        }
        Window window2 = this.window;
        if (window2 != null) {
            // The stored window may be null, so both of its uses are guarded.
            androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window2, false);
        }
        actionSheetDialog.getBehavior().setState(3);
        int height = this.peekHeight;
        actionSheetDialog.getBehavior().setPeekHeight(height);
        CommentSheetKt.setSheetHeight(this.settings, actionSheetDialog, height);
        if (window2 != null) {
            View decorView = window2.getDecorView();
            ViewCompat.requestApplyInsets(decorView);
        }
    }
}
