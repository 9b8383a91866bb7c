/*
 * View holder for HomeAdapter whose item view is the RequestQueue binding's sequenceNumber field,
 * which must hold a LinearLayout or the constructor throws ClassCastException.
 */
package app.home;

import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;


public final class HeaderViewHolder extends RecyclerView.ViewHolder {
    public final HomeAdapter adapter;
    public final MatchCardBinding binding;

    public HeaderViewHolder(HomeAdapter homeAdapter, MatchCardBinding requestQueue) {
        super(requestQueue.root);
        this.adapter = homeAdapter;
        this.binding = requestQueue;
    }
}
