/*
 * View holder for HomeAdapter whose item view is the RequestQueue binding's sequenceNumber field,
 * which must hold a LinearLayout or the constructor throws ClassCastException.
 */
package app.home;

import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.databinding.RequestQueue;

public final class HeaderViewHolder extends RecyclerView.ViewHolder {
    public final HomeAdapter adapter;
    public final RequestQueue binding;

    public HeaderViewHolder(HomeAdapter homeAdapter, RequestQueue requestQueue) {
        super((LinearLayout) requestQueue.sequenceNumber);
        this.adapter = homeAdapter;
        this.binding = requestQueue;
    }
}
