/*
 * View holder whose item view is the binding's MaterialCardView root. It keeps the binding and the
 * CardOwner it belongs to.
 */
package app.ui2;

import com.google.android.material.card.MaterialCardView;

import ads.client.CardOwner;
import app.task3.CardBinding;

public final class CardViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
    public final CardBinding binding;
    public final CardOwner owner;

    public CardViewHolder(CardOwner cardOwner, CardBinding cardBinding) {
        super((MaterialCardView) cardBinding.root);
        this.owner = cardOwner;
        this.binding = cardBinding;
    }
}
