/*
 * View holder for a ChipAdapter row whose root is a TextView. It keeps both the binding and the
 * owning adapter.
 */
package app.ui2;

import android.widget.TextView;

import t2.TextItemBinding;

public final class TextViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
    public final TextItemBinding binding;
    public final ChipAdapter owner;

    public TextViewHolder(ChipAdapter chipAdapter, TextItemBinding textItemBinding) {
        super((TextView) textItemBinding.root);
        this.owner = chipAdapter;
        this.binding = textItemBinding;
    }
}
