/*
 * Actor row of MultiTypeAdapter (viewType 1): the adapter that routes its clicks and the avatar
 * row binding.
 */
package app.ui.handlers

import androidx.recyclerview.widget.RecyclerView
import app.account.MultiTypeAdapter
import app.databinding.ItemBinding

class ActorViewHolder(val owner: MultiTypeAdapter, val binding: ItemBinding) : RecyclerView.ViewHolder(binding.root)
