/*
 * Adapts a NestedScrollView to ScrollFlingTarget: fling starts motion, stopFling cancels it, and
 * getScrollFactor reports the view's vertical scroll factor with the sign flipped. Every call goes
 * to the single stored scroll view, and both constructors keep nothing else.
 * The fling-target arm (fling, getScrollFactor, stopFling and the one-view constructor: a copy of a
 * core UI library's private scroll-view fling target) is removed; nothing builds it. Built as the episode-schedule sheet's binding.
 */
package app.databinding;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.imageview.ShapeableImageView;

public final class ScrollerAdapter {
    public final NestedScrollView scrollView;

    // Only the scroll view is kept; the other views are accepted but not stored.
    public ScrollerAdapter(NestedScrollView scrollView, ImageView icon, TextView titleText, LinearLayout headerRow,
            TextView subtitleText, TextView infoText, TextView detailText, LinearLayout contentRow,
            ShapeableImageView posterImage, TextView footerText, LinearLayout actionRow, TextView captionText) {
        this.scrollView = scrollView;
    }
}
