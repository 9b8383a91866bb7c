/*
 * View holder for a MultiTypeAdapter, unlike most holders here, which serve HomeAdapter. It keeps
 * a ConstraintBinding whose root must be a FrameLayout for the constructor's cast.
 */
package app.home;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.account.MultiTypeAdapter;
import app.databinding.ConstraintBinding;

public final class PosterViewHolder extends RecyclerView.ViewHolder {
    public final MultiTypeAdapter holder;
    public final ConstraintBinding binding;

    public PosterViewHolder(MultiTypeAdapter multiTypeAdapter, ConstraintBinding constraintBinding) {
        super((FrameLayout) constraintBinding.root);
        this.holder = multiTypeAdapter;
        this.binding = constraintBinding;
    }
}
