/*
 * Adapts a NestedScrollView to ScrollFlingTarget: fling starts motion, stopFling cancels it, and
 * getScrollFactor reports the view's vertical scroll factor with the sign flipped. Every call goes
 * to the single stored scroll view, and both constructors keep nothing else.
 */
package app.databinding;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.imageview.ShapeableImageView;

import app.player.support.ScrollFlingTarget;

public final class ScrollerAdapter implements ScrollFlingTarget {
    public final NestedScrollView scrollView;

    // Only the scroll view is kept; the other views are accepted but not stored.
    public ScrollerAdapter(NestedScrollView scrollView, ImageView icon, TextView titleText, LinearLayout headerRow,
            TextView subtitleText, TextView infoText, TextView detailText, LinearLayout contentRow,
            ShapeableImageView posterImage, TextView footerText, LinearLayout actionRow, TextView captionText) {
        this.scrollView = scrollView;
    }

    /**
     * A zero velocity returns false and leaves any running motion alone. Otherwise the current
     * motion is cancelled first, then the velocity is truncated toward zero, so 1234.9F becomes
     * 1234 and -0.5F becomes 0 while the method still returns true.
     */
    @Override
    public boolean fling(float velocity) {
        if (velocity == 0.0F) {
            return false;
        }
        stopFling();
        scrollView.j((int) velocity);
        return true;
    }

    @Override
    public float getScrollFactor() {
        // A compat factor of 64 comes back as -64.
        return -scrollView.getVerticalScrollFactorCompat();
    }

    @Override
    public void stopFling() {
        scrollView.K.abortAnimation();
    }

    public ScrollerAdapter(NestedScrollView scrollView) {
        this.scrollView = scrollView;
    }
}
