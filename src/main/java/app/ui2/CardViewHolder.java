/*
 * View holder whose item view is the binding's MaterialCardView root. It keeps the binding and the
 * CardOwner it belongs to.
 */
package app.ui2;

import com.google.android.material.card.MaterialCardView;

import C3.CardOwner;
import app.task3.CardBinding;

public final class CardViewHolder extends Z1.o0_2 {
    public final CardBinding binding;
    public final CardOwner owner;

    public CardViewHolder(CardOwner cardOwner, CardBinding cardBinding) {
        super((MaterialCardView) cardBinding.root);
        this.owner = cardOwner;
        this.binding = cardBinding;
    }
}
