/*
 * The rows of a server sheet: one row per source, labelled by its title and quality.
 * A tap hands the row's index and source to onPick. setSources replaces the rows.
 */
package com.garvenix.orgs.ui.player

import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvenix.orgs.data.model.Source

class ServerAdapter(private val onPick: (Int, Source) -> Unit) : RecyclerView.Adapter<ServerAdapter.Row>() {
    private val sources = ArrayList<Source>()

    class Row(val label: TextView) : RecyclerView.ViewHolder(label)

    fun setSources(list: List<Source>) {
        sources.clear()
        sources.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = sources.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row {
        val label = TextView(parent.context)
        val padding = (16 * parent.resources.displayMetrics.density).toInt()
        label.setPadding(padding, padding / 2, padding, padding / 2)
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        label.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return Row(label)
    }

    override fun onBindViewHolder(holder: Row, position: Int) {
        val source = sources[position]
        holder.label.text = listOf(source.title, source.quality).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { (position + 1).toString() }
        holder.label.setOnClickListener {
            val index = holder.bindingAdapterPosition
            if (index != RecyclerView.NO_POSITION) onPick(index, sources[index])
        }
    }
}
