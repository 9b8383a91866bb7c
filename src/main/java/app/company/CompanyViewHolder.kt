/*
 * Company row of MultiTypeAdapter (viewType 3): the adapter that routes its clicks and the avatar
 * row binding.
 */
package app.company

import androidx.recyclerview.widget.RecyclerView
import app.account.MultiTypeAdapter
import app.databinding.ItemBinding

class CompanyViewHolder(val owner: MultiTypeAdapter, val binding: ItemBinding) : RecyclerView.ViewHolder(binding.root)
