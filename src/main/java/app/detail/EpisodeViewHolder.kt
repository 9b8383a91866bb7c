/*
 * Full episode row of EpisodeAdapter: keeps the adapter it binds for and the row's binding.
 */
package app.detail

import androidx.recyclerview.widget.RecyclerView
import app.binding.EpisodeItemBinding

class EpisodeViewHolder(val adapter: EpisodeAdapter, val binding: EpisodeItemBinding) : RecyclerView.ViewHolder(binding.root)
