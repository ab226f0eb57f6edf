/*
 * Shows as tabs only the sections whose filters list is non-empty, each with its shortname and
 * logo, and highlights the selected one. getItemCount and onBindViewHolder apply the same filter,
 * so a position always indexes the filtered list, never the original items. A tap stores the
 * position, redraws every tab so the highlight moves, then passes the position and section to
 * clickListener.
 */
package com.solvotia.player.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.solvotia.player.R
import com.solvotia.player.SubSection
import com.solvotia.player.loadUrl

class ChampionshipFilterTabAdapter(
        private val context: Context?,
        private val items: List<SubSection>?,
        val clickListener: (Int, SubSection) -> Unit
    ) : RecyclerView.Adapter<ChampionshipFilterViewHolder>() {

    /**
     * NO_POSITION means no tab is selected yet.
     */
    private var selectedPosition = RecyclerView.NO_POSITION

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChampionshipFilterViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_championship_filter, parent, false)
        return ChampionshipFilterViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChampionshipFilterViewHolder, position: Int) {
        // Without a context the logo can't be loaded, so the row is left unbound.
        if (context == null)
            return
        // Only sections that have filters are shown as tabs
        items?.filter { !it.filters.isNullOrEmpty() }?.apply {
            val item = this[position]
            if (item == null) {
                return
            }
            holder.tabTitle.text = item.shortname
            holder.tabIcon.loadUrl(context.applicationContext, item.logo)
            holder.itemView.setOnClickListener {
                selectedPosition = position
                // A full refresh is used because the previously highlighted position isn't kept
                // anywhere.
                notifyDataSetChanged()
                // The section comes from the filtered list: with items [A without filters, B, C],
                // a tap on position 0 reports B.
                clickListener.invoke(position, this[position])
            }

            if (position == selectedPosition) {
                holder.tabBackground.setBackgroundResource(R.drawable.rounded_championship_selected)
            }
            else
                holder.tabBackground.setBackgroundResource(R.drawable.rounded_champtionship)
        }
    }

    override fun getItemCount(): Int {
        // Must match the filter in onBindViewHolder; a null list gives zero tabs.
        return items?.filter { !it.filters.isNullOrEmpty() }?.size ?: 0
    }

    fun refreshCategoryFilters() {
        // Rebinds every tab, so changes to the sections' filters are picked up again.
        notifyDataSetChanged()
    }
}
