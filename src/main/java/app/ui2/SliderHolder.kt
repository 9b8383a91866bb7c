package app.ui2

import androidx.recyclerview.widget.RecyclerView
import app.chips.MarginBinding

/** Holder of one chip of a ChipAdapter in chip mode; a tap goes to DispatchClickListener kind 13. */
class SliderHolder(val owner: ChipAdapter, val binding: MarginBinding) : RecyclerView.ViewHolder(binding.root)
