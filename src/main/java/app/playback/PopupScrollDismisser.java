/*
 * Listens for scroll changes in a view tree and closes a popup once its anchor is judged to have
 * moved. Every value the check needs is captured at construction. The same location array and Rect
 * are handed to PlayerUtils.hasViewMoved on each scroll event, and only a true result dismisses
 * the window.
 */
package app.playback;

import android.app.Activity;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

public final class PopupScrollDismisser implements ViewTreeObserver.OnScrollChangedListener {
    public final View anchorView;
    public final Activity activity;
    public final IBinder windowToken;
    public final int offsetX;
    public final int offsetY;
    public final int gravity;
    public final int screenOffset;
    /**
     * These are passed on every call rather than made per event, so one array and one Rect serve
     * every scroll notification for this listener.
     */
    public final int[] location;
    public final Rect visibleRect;
    public final PopupWindow popupWindow;

    public PopupScrollDismisser(final PopupWindow popupWindow, final View view, final IBinder iBinder, final int offsetX, final int offsetY, final int gravity, final Activity activity, final int screenOffset, final int[] location, final Rect visibleRect) {
        this.popupWindow = popupWindow;
        this.anchorView = view;
        this.windowToken = iBinder;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.gravity = gravity;
        this.activity = activity;
        this.screenOffset = screenOffset;
        this.location = location;
        this.visibleRect = visibleRect;
    }

    @Override // android.view.ViewTreeObserver.OnScrollChangedListener
    public final void onScrollChanged() {
        final var view = this.anchorView;
        final var anchorViewLocation = this.location;
        final var activityVisibleRect = this.visibleRect;
        final var shouldDismiss = PlayerUtils.hasViewMoved(view, this.windowToken, this.offsetX, this.offsetY, this.gravity, this.activity, this.screenOffset, anchorViewLocation, activityVisibleRect);
        // On false the popup stays open and the check repeats on the next scroll.
        if (shouldDismiss) {
            this.popupWindow.dismiss();
        }
    }
}
