/*
 * Builds a home slider card's view tree in code and returns its parts as one binding; the
 * constructor only holds what inflate built. Sizes are given in dp, multiplied by the screen
 * density and truncated to whole pixels.
 */
package app.bindings;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvenix.orgs.R;

/**
 * A slide card of a home slider row (HomeAdapter's slide type): the slide image filling the card,
 * the title and subtitle over its lower edge and a play button. The card has no layout file; its
 * views are built here.
 */
public final class GridViewBinding {
    public final FrameLayout root;
    public final ImageView image;
    public final TextView title;
    public final TextView subtitle;
    public final ImageView playButton;

    public GridViewBinding(FrameLayout root, ImageView image, TextView title, TextView subtitle, ImageView playButton) {
        this.root = root;
        this.image = image;
        this.title = title;
        this.subtitle = subtitle;
        this.playButton = playButton;
    }

    /**
     * The views are made with parent's context, so parent must not be null even when
     * attachToParent is false.
     */
    public static GridViewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        Context context = parent.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        FrameLayout root = new FrameLayout(context);
        // The card is a fixed 300 x 170 dp; at density 2.0 that is 600 x 340 pixels, at 1.5 it is
        // 450 x 255.
        root.setLayoutParams(new ViewGroup.LayoutParams((int) (300 * density), (int) (170 * density)));
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (12 * density);
        texts.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setTextSize(16f);
        TextView subtitle = new TextView(context);
        subtitle.setTextColor(Color.WHITE);
        texts.addView(title);
        texts.addView(subtitle);
        // The text column is added after the image so it draws over it, pinned to the card's
        // bottom edge.
        root.addView(texts, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        ImageView playButton = new ImageView(context);
        playButton.setImageResource(R.drawable.ic_play_circle);
        int size = (int) (40 * density);
        FrameLayout.LayoutParams playParams = new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM | Gravity.END);
        playParams.setMargins(pad, pad, pad, pad);
        // Added last, the 40 dp play button draws above the texts in the bottom end corner, with
        // the same 12 dp margin as the text padding.
        root.addView(playButton, playParams);
        // The card keeps the fixed size set on it above when it is attached here.
        if (attachToParent) parent.addView(root);
        return new GridViewBinding(root, image, title, subtitle, playButton);
    }
}
