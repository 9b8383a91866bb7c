/*
 * Recycler row holder for a header row, keeping its MultiTypeAdapter and binding; the binding's
 * container view is used as the row root.
 */
package app.playback;

import androidx.recyclerview.widget.RecyclerView;

import app.account.MultiTypeAdapter;
import app.databinding.HeaderBinding;

public final class TrackViewHolder extends RecyclerView.ViewHolder {
   public final MultiTypeAdapter loader;
   public final HeaderBinding state;

   public TrackViewHolder(MultiTypeAdapter adapter, HeaderBinding binding) {
      super(binding.container);
      this.loader = adapter;
      this.state = binding;
   }
}
