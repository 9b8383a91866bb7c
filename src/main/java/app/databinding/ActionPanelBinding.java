/*
 * Holds final references to the views of one action panel, so callers reach each widget through a
 * field rather than by looking it up again. The constructor only assigns each argument to its
 * same-named field and does no checks, so a null argument stays null in the binding. Because every
 * field is final, a binding stays tied to one set of views for its whole lifetime.
 */
package app.databinding;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;

public final class ActionPanelBinding {
    public final LinearLayout root;

    public final MaterialButton primaryButton;

    public final LinearLayout actionRow;

    public final ImageView icon;

    public final MaterialButton secondaryButton;

    public final MaterialButton tertiaryButton;

    public final TextView subtitleText;

    public final ShapeableImageView posterImage;

    public final ProgressBar progressBar;

    public final TextView descriptionText;

    public final TextView footerText;

    public final TextView titleText;

    /**
     * Arguments are positional and several share a type (three MaterialButtons and four
     * TextViews), so swapping two of them still compiles and silently binds the wrong view.
     */
    public ActionPanelBinding(LinearLayout root, MaterialButton primaryButton, LinearLayout actionRow, ImageView icon,
            MaterialButton secondaryButton, MaterialButton tertiaryButton, TextView subtitleText,
            ShapeableImageView posterImage, ProgressBar progressBar, TextView descriptionText, TextView footerText,
            TextView titleText) {
        this.root = root;
        this.primaryButton = primaryButton;
        this.actionRow = actionRow;
        this.icon = icon;
        this.secondaryButton = secondaryButton;
        this.tertiaryButton = tertiaryButton;
        this.subtitleText = subtitleText;
        this.posterImage = posterImage;
        this.progressBar = progressBar;
        this.descriptionText = descriptionText;
        this.footerText = footerText;
        this.titleText = titleText;
    }
}
