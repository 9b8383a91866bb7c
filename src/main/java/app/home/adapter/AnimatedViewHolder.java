/*
 * Holds a ComponentContainer binding and an optional ValueAnimator, and can cancel that animation
 * and unregister itself from the owner's animatingHolders collection.
 */
package app.home.adapter;

import androidx.recyclerview.widget.RecyclerView;

import android.animation.ValueAnimator;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.rows.SkeletonBinding;

/**
 * ViewHolder for an animated item.
 */
public final class AnimatedViewHolder extends RecyclerView.ViewHolder {
    /**
     * Null whenever no animation is attached; stopAnimation resets it to null.
     */
    public ValueAnimator animator;
    public final HomeSectionAdapter owner;
    public final SkeletonBinding binding;

    public AnimatedViewHolder(HomeSectionAdapter owner, SkeletonBinding binding) {
        super(binding.root);
        this.owner = owner;
        this.binding = binding;
    }

    /**
     * Cancels the running animation and unregisters this holder from the owner.
     */
    public final void stopAnimation() {
        // Copying the field to a local before the null check lets stopAnimation be called
        // repeatedly: a second call finds null, skips cancel and only repeats the remove.
        ValueAnimator animator = this.animator;
        if (animator != null) {
            animator.cancel();
        }
        this.animator = null;
        // The holder is removed from animatingHolders even when no animator was set.
        owner.animatingHolders.remove(this);
    }
}
