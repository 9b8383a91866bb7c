/*
 * Holds one recycler row, keeping the adapter that created it and the row binding so the adapter
 * can reach the row's views when it binds data.
 */
package app.playback;

import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.binding.EpisodeItemBinding;
import app.ui2.ChipAdapter;

public final class ActionViewHolder extends RecyclerView.ViewHolder {
   public final ChipAdapter presenter;
   public final EpisodeItemBinding host;

   public ActionViewHolder(ChipAdapter adapter, EpisodeItemBinding binding) {
      // The binding root is cast to LinearLayout, so a layout whose root is any other view type
      // throws ClassCastException here.
      super((LinearLayout)binding.root);
      this.presenter = adapter;
      this.host = binding;
   }
}
