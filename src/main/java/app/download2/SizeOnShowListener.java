/*
 * Sizes a bottom-sheet dialog as it appears, so the sheet fits its content but stays within a
 * share of the visible window. Both kinds take the width from the visible display frame, using the
 * display metrics when the frame is empty, and cap it at 560 dp. The height is capped at a
 * fraction of the visible height. The header layout and the rows are measured at that width while
 * the scrolling container is hidden. The sheet frame then gets the smaller of the content height
 * and the cap, and the behavior is expanded with collapsing skipped. Kind 0 treats container as a
 * recycler and rows as a list of Row; other kinds treat them as a ScrollView and a LinearLayout.
 */
package app.download2;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.garvenix.orgs.R;
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView;

import java.util.ArrayList;
import java.util.Iterator;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import app.jobs.BaseActivity;

public final class SizeOnShowListener implements DialogInterface.OnShowListener {
    public final BaseActivity activity;
    public final ViewGroup container;
    public final BottomSheetDialog dialog;
    public final LinearLayout layout;
    /**
     * This is either an ArrayList of Row or a LinearLayout, depending on kind; the cast in onShow
     * must match what the constructor received.
     */
    public final Object rows;
    public final int kind;

    public SizeOnShowListener(BaseActivity activityBase, ViewGroup viewGroup, LinearLayout linearLayout, Object obj, BottomSheetDialog actionSheetDialog, int i) {
        this.kind = i;
        this.activity = activityBase;
        this.container = viewGroup;
        this.layout = linearLayout;
        this.rows = obj;
        this.dialog = actionSheetDialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        int height;
        int width;
        int height2;
        switch (this.kind) {
            case 0:
                Rect rect = new Rect();
                BaseActivity activityBase = this.activity;
                // The visible display frame leaves out areas covered by system decorations, so the
                // sheet is sized to what the user can actually see.
                activityBase.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                DisplayMetrics displayMetrics = activityBase.getResources().getDisplayMetrics();
                Integer visibleWidth = rect.width();
                // A zero or negative frame width counts as unknown and is replaced by the display
                // metrics width; the height below follows the same rule.
                if (visibleWidth.intValue() <= 0) {
                    visibleWidth = null;
                }
                if (visibleWidth != null) {
                    width = visibleWidth.intValue();
                } else {
                    width = displayMetrics.widthPixels;
                }
                Integer visibleHeight = rect.height();
                if (visibleHeight.intValue() <= 0) {
                    visibleHeight = null;
                }
                if (visibleHeight != null) {
                    height = visibleHeight.intValue();
                } else {
                    height = displayMetrics.heightPixels;
                }
                // When 560 dp converts to more pixels than the visible width, the visible width
                // wins, so the sheet never overflows a narrow screen.
                int sheetWidth = Math.min(width, DownloadDialogs.INSTANCE.dpToPxForActivity(activityBase, 560));
                // For example, a 2000 px visible height gives a cap of (int) (2000 * 0.85) = 1700
                // px.
                int maxHeight = (int) (height * 0.85f);
                FocusSafeRecyclerView recyclerView = (FocusSafeRecyclerView) this.container;
                // The list is hidden (8 is GONE) so the header measures without it; it is made
                // visible (0) again once the estimate is done.
                recyclerView.setVisibility(8);
                // 1073741824 is MeasureSpec.EXACTLY and Integer.MIN_VALUE is AT_MOST, so the
                // header is forced to the sheet width and may grow only up to the height cap.
                this.layout.measure(View.MeasureSpec.makeMeasureSpec(sheetWidth, 1073741824), View.MeasureSpec.makeMeasureSpec(maxHeight, Integer.MIN_VALUE));
                int measuredHeight = this.layout.getMeasuredHeight();
                Iterator it = ((ArrayList) this.rows).iterator();
                while (it.hasNext()) {
                    // Each Row is turned into a throwaway view just to learn its height; the 0/0
                    // spec is UNSPECIFIED, so the row takes its natural height.
                    View choiceRow = DownloadDialogs.INSTANCE.createChoiceRow(activityBase, (Row) it.next());
                    choiceRow.measure(View.MeasureSpec.makeMeasureSpec(sheetWidth, 1073741824), View.MeasureSpec.makeMeasureSpec(0, 0));
                    measuredHeight += choiceRow.getMeasuredHeight();
                    // Measuring stops once the cap is reached, because the sheet cannot grow past
                    // it. For example, with a 300 px header, 200 px rows and a 1700 px cap, it
                    // stops after seven rows at exactly 1700 px.
                    if (measuredHeight >= maxHeight) {
                        break;
                    }
                }
                recyclerView.setVisibility(0);
                BottomSheetDialog sheetDialog = this.dialog;
                // The design_bottom_sheet frame hosts the sheet content; its height becomes the
                // measured content height, clamped to the cap.
                FrameLayout frameLayout = (FrameLayout) sheetDialog.findViewById(R.id.design_bottom_sheet);
                if (frameLayout != null) {
                    ViewGroup.LayoutParams layoutParams = frameLayout.getLayoutParams();
                    if (layoutParams != null) {
                        layoutParams.height = Math.min(measuredHeight, maxHeight);
                    }
                    frameLayout.setLayoutParams(layoutParams);
                }
                ViewGroup.LayoutParams layoutParams2 = this.layout.getLayoutParams();
                if (layoutParams2 != null) {
                    // -1 is MATCH_PARENT, so the inner layout fills the frame that was just sized.
                    layoutParams2.height = -1;
                }
                this.layout.setLayoutParams(layoutParams2);
                // The behavior is given the same width and height limits used for measuring, so
                // the frame and the behavior agree.
                sheetDialog.getBehavior().setMaxWidth(sheetWidth);
                sheetDialog.getBehavior().setMaxHeight(maxHeight);
                sheetDialog.getBehavior().setSkipCollapsed(true);
                sheetDialog.getBehavior().setState(3);
                break;
            default:
                Rect rect2 = new Rect();
                BaseActivity activityBase2 = this.activity;
                activityBase2.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect2);
                DisplayMetrics displayMetrics2 = activityBase2.getResources().getDisplayMetrics();
                Integer visibleWidth2 = rect2.width();
                if (visibleWidth2.intValue() <= 0) {
                    visibleWidth2 = null;
                }
                // This uses the same width rule as kind 0.
                int sheetWidth2 = Math.min(visibleWidth2 != null ? visibleWidth2.intValue() : displayMetrics2.widthPixels, DownloadDialogs.INSTANCE.dpToPxForActivity(activityBase2, 560));
                Integer visibleHeight2 = rect2.height();
                if (visibleHeight2.intValue() <= 0) {
                    visibleHeight2 = null;
                }
                if (visibleHeight2 != null) {
                    height2 = visibleHeight2.intValue();
                } else {
                    height2 = displayMetrics2.heightPixels;
                }
                // This kind uses a lower fraction: a 2000 px visible height gives (int) (2000 *
                // 0.82) = 1640 px.
                int maxHeight2 = (int) (height2 * 0.82f);
                ScrollView scrollView = (ScrollView) this.container;
                scrollView.setVisibility(8);
                this.layout.measure(View.MeasureSpec.makeMeasureSpec(sheetWidth2, 1073741824), View.MeasureSpec.makeMeasureSpec(maxHeight2, Integer.MIN_VALUE));
                int measuredHeight2 = this.layout.getMeasuredHeight();
                LinearLayout rowsLayout = (LinearLayout) this.rows;
                // All rows sit in one LinearLayout, so it is measured once as a whole at its
                // natural height instead of row by row.
                rowsLayout.measure(View.MeasureSpec.makeMeasureSpec(sheetWidth2, 1073741824), View.MeasureSpec.makeMeasureSpec(0, 0));
                scrollView.setVisibility(0);
                BottomSheetDialog sheetDialog2 = this.dialog;
                FrameLayout frameLayout2 = (FrameLayout) sheetDialog2.findViewById(R.id.design_bottom_sheet);
                if (frameLayout2 != null) {
                    ViewGroup.LayoutParams layoutParams3 = frameLayout2.getLayoutParams();
                    // The sheet height is the rows plus the header, clamped to the cap. For
                    // example, 1500 + 300 against a 1640 cap gives 1640.
                    layoutParams3.height = Math.min(rowsLayout.getMeasuredHeight() + measuredHeight2, maxHeight2);
                    frameLayout2.setLayoutParams(layoutParams3);
                }
                ViewGroup.LayoutParams layoutParams4 = this.layout.getLayoutParams();
                if (layoutParams4 != null) {
                    layoutParams4.height = -1;
                }
                this.layout.setLayoutParams(layoutParams4);
                sheetDialog2.getBehavior().setMaxWidth(sheetWidth2);
                sheetDialog2.getBehavior().setMaxHeight(maxHeight2);
                sheetDialog2.getBehavior().setSkipCollapsed(true);
                sheetDialog2.getBehavior().setState(3);
                break;
        }
    }
}
