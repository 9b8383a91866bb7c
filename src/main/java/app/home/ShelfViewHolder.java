/*
 * View holder that uses a CompanionCardView directly as its item view and keeps a typed reference
 * to it.
 */
package app.home;

import androidx.recyclerview.widget.RecyclerView;

import app.voice.CompanionCardView;

public final class ShelfViewHolder extends RecyclerView.ViewHolder {

    public final CompanionCardView cardView;

    public ShelfViewHolder(CompanionCardView companionCardView) {
        super(companionCardView);
        this.cardView = companionCardView;
    }
}
