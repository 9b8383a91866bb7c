package app.matches.actions

import androidx.recyclerview.widget.RecyclerView
import app.databinding.ChannelBinding
import app.home.HomeSectionAdapter

/** Group header row of the match list (HomeSectionAdapter in match mode, type 1). */
class ListHeaderHolder(val adapter: HomeSectionAdapter, val binding: ChannelBinding) :
    RecyclerView.ViewHolder(binding.root)
