/*
 * List view holder whose item view is the binding's H field cast to LinearLayout; the binding is
 * kept in a field.
 */
package app.download2;

import android.widget.LinearLayout;

import com.google.android.gms.internal.ads.xc;

import androidx.recyclerview.widget.RecyclerView;

public final class BindingHolder extends RecyclerView.ViewHolder {
    public final xc binding;

    public BindingHolder(xc binding) {
        super((LinearLayout) binding.H);
        this.binding = binding;
    }
}
