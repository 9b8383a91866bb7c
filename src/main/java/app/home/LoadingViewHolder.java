/*
 * View holder for HomeAdapter that keeps a ReportViewBinding and uses its root directly as the
 * RecyclerView item view.
 */
package app.home;

import androidx.recyclerview.widget.RecyclerView;

import app.databinding.ReportViewBinding;

public final class LoadingViewHolder extends RecyclerView.ViewHolder {
    public final HomeAdapter adapter;
    public final ReportViewBinding binding;

    public LoadingViewHolder(HomeAdapter homeAdapter, ReportViewBinding reportViewBinding) {
        super(reportViewBinding.root);
        this.adapter = homeAdapter;
        this.binding = reportViewBinding;
    }
}
