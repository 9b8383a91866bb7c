/*
 * Holds the views of one loading placeholder row, fixed once at construction, so callers can reach
 * each block directly without looking it up again.
 */
package app.rows;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

/** A loading row (item_loading_placeholders): three placeholder blocks that pulse while loading. */
public final class SkeletonBinding {
    public final ConstraintLayout root;
    public final View firstPlaceholder;
    public final View secondPlaceholder;
    public final View thirdPlaceholder;

    /**
     * Stores each view exactly as passed, without checks, so any null argument stays null in its
     * field.
     */
    public SkeletonBinding(ConstraintLayout root, View firstPlaceholder, View secondPlaceholder, View thirdPlaceholder) {
        this.root = root;
        this.firstPlaceholder = firstPlaceholder;
        this.secondPlaceholder = secondPlaceholder;
        this.thirdPlaceholder = thirdPlaceholder;
    }
}
