/*
 * Row holder whose item view is the binding's root LinearLayout, with a helper that converts dp to
 * pixels.
 */
package app.account;

import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import android.widget.LinearLayout;

import com.garvenix.orgs.databinding.ItemReportMessageBinding;

public final class PixelRowHolder extends ViewHolder {

    // Row layout binding.
    public final ItemReportMessageBinding binding;

    // Stores binding for the row view.
    public PixelRowHolder(ItemReportMessageBinding binding) {
        super((LinearLayout) binding.root);
        this.binding = binding;
    }

    // Converts dp to pixels using display density.
    public final int toPixels(int dp) {
        float density = ((LinearLayout) binding.root).getResources().getDisplayMetrics().density;
        // The cast truncates toward zero, so 10 dp at density 2.75 gives 27.5, returned as 27.
        return (int) (dp * density);
    }
}
