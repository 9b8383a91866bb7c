/*
 * Holds one row for a ProgressAdapter: the binding's root goes to the ViewHolder constructor, and the
 * adapter and binding stay as public final fields for later binding.
 */
package app.library.ui;

import androidx.recyclerview.widget.RecyclerView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.databinding.ConstraintBinding;

public final class LibraryItemHolder extends RecyclerView.ViewHolder {
    public final ProgressAdapter adapter;
    public final ConstraintBinding binding;

    public LibraryItemHolder(ProgressAdapter adapter, ConstraintBinding binding) {
        // The root must be a ConstraintLayout, or this cast throws ClassCastException before any
        // field is set.
        super((ConstraintLayout) binding.root);
        this.adapter = adapter;
        this.binding = binding;
    }
}
