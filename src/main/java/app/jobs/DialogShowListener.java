/*
 * Runs after the sheet dialog is shown and adjusts the sheet's BottomSheetBehavior, reached
 * through sheet.getBehavior(), for one of three layouts chosen by mode. Mode 0 handles MainActivity content
 * in a LinearLayout. Mode 1 handles a ScrollerAdapter scroll view, capping height from the visible
 * window. Any other mode sizes a DetailActivity layout from the screen height. Host and payload
 * are cast per mode, so the constructor arguments must match the mode. The second constructor
 * fixes mode 1.
 */
package app.jobs;

import app.artwork.ViewUtils;
import app.databinding.DetailScreenBinding;
import app.databinding.ScrollerAdapter;
import com.garvenix.orgs.databinding.DialogExitBinding;
import app.task3.TaskRunnable;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.garvenix.orgs.ui.MainActivity;
import com.garvenix.orgs.ui.detail.DetailActivity;

/** Sizes and expands a bottom sheet once its dialog has been shown; the layout depends on the mode. */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    /**
     * Mode 0 expects a MainActivity host and a DialogExitBinding payload. Mode 1 expects a
     * ScrollerAdapter payload. Any other mode expects a DetailActivity host and a
     * DetailScreenBinding payload.
     */
    public final int mode;
    public final BottomSheetDialog sheet;
    public final AppCompatActivity host;
    public final Object payload;

    public DialogShowListener(BottomSheetDialog sheet, BaseActivity context, Object payload, int mode) {
        this.mode = mode;
        this.sheet = sheet;
        this.host = context;
        this.payload = payload;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        Object container = payload;
        AppCompatActivity context = host;
        BottomSheetDialog sheet = this.sheet;
        switch (mode) {
            case 0: {
                // The maximum width gets 560 dp converted to pixels with the activity's metrics. After
                // that, collapsing is skipped and the sheet expands.
                BottomSheetBehavior behavior = sheet.getBehavior();
                int maxDp = 560;
                behavior.setMaxWidth(ViewUtils.dpToPx((MainActivity) context, (float) maxDp));
                sheet.getBehavior().setSkipCollapsed(true);
                BottomSheetBehavior b = sheet.getBehavior();
                b.setState(3);
                // The view is looked up by id and may be absent, so the background change is
                // skipped when it is null.
                View sheetView = sheet.findViewById(2131362320);
                if (sheetView != null)
                    sheetView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                DialogExitBinding holder = ((DialogExitBinding) container);
                ViewCompat.requestApplyInsets(holder.content);
                break;
            }
            case 1: {
                View decorView = host.getWindow().getDecorView();
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);
                // Fall back to the screen height when the visible frame is empty.
                Integer bottom = rect.height() > 0 ? rect.height() : null;
                Integer h = bottom;
                if (h == null)
                    h = host.getResources().getDisplayMetrics().heightPixels;
                float maxFraction = 0.88f;
                // The maximum height is 88% of the height, truncated by the int cast. For example,
                // a visible frame 2000 px tall gives (int)(2000 * 0.88) = 1760.
                sheet.getBehavior().setMaxHeight((int) (h * maxFraction));
                BottomSheetBehavior b = sheet.getBehavior();
                int maxDp = 560;
                // Uses the same 560 dp value as mode 0, converted with the host's metrics.
                b.setMaxWidth(ViewUtils.dpToPx(host, (float) maxDp));
                View sheetView = (FrameLayout) sheet.findViewById(2131362320);
                if (sheetView != null)
                    sheetView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                sheet.getBehavior().setSkipCollapsed(true);
                BottomSheetBehavior c = sheet.getBehavior();
                c.setState(3);
                ScrollerAdapter adapter = ((ScrollerAdapter) container);
                ViewCompat.requestApplyInsets(adapter.scrollView);
                break;
            }
            default: {
                    BottomSheetBehavior h = sheet.getBehavior();
                    h.setSkipCollapsed(true);
                    BottomSheetBehavior g = sheet.getBehavior();
                    g.setState(3);
                    // This mode uses the full display height rather than the visible frame. For
                    // example, a 2400 px screen gives h2 = (int)(2400 * 0.92) = 2208.
                    DisplayMetrics dm = ((DetailActivity) context).getResources().getDisplayMetrics();
                    float fraction = 0.92f;
                    float screenH = ((float) dm.heightPixels);
                    int h2 = (int) (screenH * fraction);
                    DetailScreenBinding b = (DetailScreenBinding) container;
                    View view = b.root;
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    // The root view's layout height and the peek height both receive h2.
                    // requestLayout then applies the changed params.
                    params.height = h2;
                    view.setLayoutParams(params);
                    sheet.getBehavior().setPeekHeight(h2);
                    view.requestLayout();
                    // TaskRunnable(12, sheet) is posted to the root view, so it runs on a later
                    // turn of the message queue rather than inside onShow.
                    view.post(new TaskRunnable(12, sheet));
                    break;
                }
        }
    }

    public DialogShowListener(AppCompatActivity host, BottomSheetDialog sheet, ScrollerAdapter payload) {
        this.mode = 1;
        this.host = host;
        this.sheet = sheet;
        this.payload = payload;
    }
}
