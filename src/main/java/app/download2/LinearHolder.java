/*
 * View holder whose item view is a LinearLayout, also kept in a field for direct access.
 */
package app.download2;

import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

public final class LinearHolder extends RecyclerView.ViewHolder {
    public final LinearLayout layout;

    public LinearHolder(LinearLayout linearLayout) {
        super(linearLayout);
        this.layout = linearLayout;
    }
}
