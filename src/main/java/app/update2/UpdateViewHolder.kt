/*
 * View holder for ChipAdapter's fixed-count rows: it keeps the StorageKeys binding and uses its
 * FrameLayout container as the item view.
 */
package app.update2

import androidx.recyclerview.widget.RecyclerView
import app.data.StorageKeys

class UpdateViewHolder(val binding: StorageKeys) : RecyclerView.ViewHolder(binding.container)
