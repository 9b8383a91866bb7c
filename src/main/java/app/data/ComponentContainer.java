package app.data;

import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Views of the home slider row (item_home_slider), as HomeAdapter2 finds them: the page counter,
 * the row of dots and the pager over the root frame. BannerPagerHolder drives them.
 */
public final class ComponentContainer {
    public final FrameLayout root;
    public final TextView counter;
    public final LinearLayout dots;
    public final ViewPager2 pager;

    /** variant names the slider layout the views came from; the home row is variant 3. */
    public ComponentContainer(FrameLayout root, TextView counter, LinearLayout dots, ViewPager2 pager, int variant) {
        this.root = root;
        this.counter = counter;
        this.dots = dots;
        this.pager = pager;
    }
}
