/*
 * On every global layout pass, drops the controller's snackbar once the anchor view has a support
 * button, provided the controller is attached.
 */
package app.ui2;

import android.view.ViewTreeObserver;

public final class LayoutWatcher implements ViewTreeObserver.OnGlobalLayoutListener {
    public final ServerSnackbarController owner;

    public LayoutWatcher(ServerSnackbarController serverSnackbarController) {
        this.owner = serverSnackbarController;
    }

    @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
    public final void onGlobalLayout() {
        ServerSnackbarController serverSnackbarController = this.owner;
        if (serverSnackbarController.isAttached && serverSnackbarController.snackbar != null && SnackbarHelperKt.hasSupportButton(serverSnackbarController.getView())) {
            com.google.android.material.snackbar.Snackbar snackbar = serverSnackbarController.snackbar;
            if (snackbar != null) {
                // The snackbar gets a(3) before its reference is cleared. Nulling the reference
                // means later layout passes skip this block until a new snackbar is set.
                snackbar.dismiss();
            }
            serverSnackbarController.snackbar = null;
        }
    }
}
