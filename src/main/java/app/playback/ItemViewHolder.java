/*
 * Recycler row holder keeping its SourceAdapter and row binding so the adapter can fill the row's
 * views.
 */
package app.playback;

import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.playback.binding.RowBinding;
import app.ui.SourceAdapter;

public final class ItemViewHolder extends RecyclerView.ViewHolder {
   public final SourceAdapter controller;
   public final RowBinding row;

   public ItemViewHolder(SourceAdapter adapter, RowBinding binding) {
      // The binding root must be a LinearLayout, or the cast throws.
      super((LinearLayout)binding.root);
      this.controller = adapter;
      this.row = binding;
   }
}
