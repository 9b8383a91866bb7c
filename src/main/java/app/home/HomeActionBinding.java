package app.home;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Views of the home ad card (item_home_action) as HomeAdapter2 finds them; the root linear layout
 * is both root and container, the view the card shows, hides and takes clicks on.
 */
public final class HomeActionBinding {
    public final LinearLayout root;
    public final LinearLayout container;
    public final TextView cta;
    public final ImageView image;
    public final TextView body;
    public final TextView title;

    public HomeActionBinding(LinearLayout container, TextView cta, ImageView image, TextView body, TextView title) {
        this.root = container;
        this.container = container;
        this.cta = cta;
        this.image = image;
        this.body = body;
        this.title = title;
    }
}
