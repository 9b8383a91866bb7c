/*
 * Global layout listener that dismisses a popup once its anchor has moved. On every layout pass it
 * hands the anchor, window token, offsets, sizes, location array and rect to
 * PlayerUtils.hasViewMoved, and dismisses the popup when that returns true.
 */
package app.playback;

import android.app.Activity;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

public final class PopupLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
   public final View anchor;
   public final IBinder token;
   public final int offsetX;
   public final int offsetY;
   public final int anchorWidth;
   public final Activity activity;
   public final int anchorHeight;
   /**
    * The same location array and bounds rect are passed on every layout pass, so no new objects
    * are made per pass.
    */
   public final int[] location;
   public final Rect bounds;
   public final PopupWindow popup;

   public PopupLayoutListener(PopupWindow popup, View anchor, IBinder token, int offsetX, int offsetY, int anchorWidth, Activity activity, int anchorHeight, int[] location, Rect bounds) {
      this.popup = popup;
      this.anchor = anchor;
      this.token = token;
      this.offsetX = offsetX;
      this.offsetY = offsetY;
      this.anchorWidth = anchorWidth;
      this.activity = activity;
      this.anchorHeight = anchorHeight;
      this.location = location;
      this.bounds = bounds;
   }

   @Override
   public final void onGlobalLayout() {
      View anchorView = this.anchor;
      int[] anchorLocation = this.location;
      Rect anchorBounds = this.bounds;
      if (PlayerUtils.hasViewMoved(anchorView, this.token, this.offsetX, this.offsetY, this.anchorWidth, this.activity, this.anchorHeight, anchorLocation, anchorBounds)) {
         // The listener is not removed here, so it keeps running on later layout passes until its
         // caller removes it.
         this.popup.dismiss();
      }

   }
}
