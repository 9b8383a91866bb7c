/*
 * Rated comment row of MultiTypeAdapter (viewType 9): the adapter that routes its like clicks and
 * the row's views, held in a RequestQueue built by its view constructor (root first).
 */
package app.detail2

import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import app.account.MultiTypeAdapter
import app.databinding.RequestQueue

class CommentViewHolder(val owner: MultiTypeAdapter, val binding: RequestQueue) : RecyclerView.ViewHolder(binding.sequenceGenerator as LinearLayout)
