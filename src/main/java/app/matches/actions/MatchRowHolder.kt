package app.matches.actions

import androidx.recyclerview.widget.RecyclerView
import app.databinding.MatchRowBinding
import app.home.HomeSectionAdapter

/** One match row of the match list (HomeSectionAdapter in match mode). */
class MatchRowHolder(val adapter: HomeSectionAdapter, val binding: MatchRowBinding) :
    RecyclerView.ViewHolder(binding.root)
