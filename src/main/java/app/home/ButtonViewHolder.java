/*
 * View holder whose item view is a ButtonLayout, kept in binding without any cast.
 */
package app.home;

import androidx.recyclerview.widget.RecyclerView;

public final class ButtonViewHolder extends RecyclerView.ViewHolder {
    public final ButtonLayout binding;

    public ButtonViewHolder(ButtonLayout buttonLayout) {
        super(buttonLayout);
        this.binding = buttonLayout;
    }
}
