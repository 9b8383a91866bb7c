package app.data;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A channel card of a home channels row (HomeAdapter's channel type, BannerViewHolder): the logo,
 * with the channel's initials drawn over it until the logo loads, and the name below. The card
 * has no layout file; its views are built here.
 */
public final class HomeLayoutCache {
    public final LinearLayout root;
    public final ImageView logo;
    public final TextView initials;
    public final TextView name;

    public HomeLayoutCache(LinearLayout root, ImageView logo, TextView initials, TextView name) {
        this.root = root;
        this.logo = logo;
        this.initials = initials;
        this.name = name;
    }

    public static HomeLayoutCache inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        Context context = parent.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        int size = (int) (96 * density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setLayoutParams(new ViewGroup.LayoutParams(size, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout frame = new FrameLayout(context);
        ImageView logo = new ImageView(context);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        frame.addView(logo, new FrameLayout.LayoutParams(size, size));
        TextView initials = new TextView(context);
        initials.setGravity(Gravity.CENTER);
        initials.setTextSize(22f);
        frame.addView(initials, new FrameLayout.LayoutParams(size, size));
        root.addView(frame);
        TextView name = new TextView(context);
        name.setGravity(Gravity.CENTER);
        name.setMaxLines(2);
        root.addView(name);
        if (attachToParent) parent.addView(root);
        return new HomeLayoutCache(root, logo, initials, name);
    }
}
