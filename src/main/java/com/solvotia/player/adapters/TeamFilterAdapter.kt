/*
 * Lists teams as checkable rows, with favourites first and a divider under the last favourite.
 * Ticking a team adds it to the shared selectedFilter list and also marks it favourite, so it
 * moves into the top group when the list redraws. Each row's position indexes getOrderedTeams,
 * which sorts again on every call, so teams is left in its original order.
 */
package com.solvotia.player.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solvotia.player.R
import com.solvotia.player.SingleFilter
import com.solvotia.player.loadUrl

class TeamFilterAdapter(
    private val context: Context?,
    private val teams: List<SingleFilter>?,
    val selectedFilter: MutableList<SingleFilter>,
    val clickListener: () -> (Unit)
) :
    RecyclerView.Adapter<TeamFilterHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TeamFilterHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.list_item_filter, parent, false)
        return TeamFilterHolder(view)
    }

    // Favourites first, each group sorted by name
    fun getOrderedTeams(): List<SingleFilter>? {
        // Both sorts are stable, so the name order survives within each group. For example,
        // C(fav), A, B(fav) becomes A, B, C and then B, C, A.
        return teams?.sortedBy { it.name }?.sortedByDescending { it.favourite }
    }

    /**
     * Clears favourite on every team as well as the selection, so the list falls back to plain
     * name order.
     */
    fun resetFilters() {
        teams?.forEach {
            it.favourite = false
        }
        selectedFilter.clear()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: TeamFilterHolder, position: Int) {
        if (context == null) return
        // Position indexes the freshly sorted list, not teams.
        val singleFilter = getOrderedTeams()?.get(position) as SingleFilter
        // Recycled holders may still show a divider, so it is hidden first and shown only when
        // needed.
        holder.divider.visibility = View.GONE
        if (singleFilter.favourite) {
            // Divider after the last favourite
            if (getOrderedTeams()?.getOrNull(position + 1)?.favourite == false) {
                holder.divider.visibility = View.VISIBLE
            }
        }
        if (!singleFilter.logo.isNullOrEmpty()) {
            holder.imgIcon.visibility = View.VISIBLE
            holder.imgIcon.loadUrl(context.applicationContext, singleFilter.logo)
        } else {
            holder.imgIcon.visibility = View.GONE
        }
        holder.txtTitle.text = singleFilter.name
        holder.checkSelected.isChecked = selectedFilter.contains(singleFilter)
        // The checkbox has already toggled itself by the time this runs, so isChecked is the new
        // state.
        holder.checkSelected.setOnClickListener {
            if (holder.checkSelected.isChecked) {
                selectedFilter.add(singleFilter)
                singleFilter.favourite = true
            } else {
                selectedFilter.remove(singleFilter)
                singleFilter.favourite = false
            }
            notifyDataSetChanged()
            clickListener.invoke()
        }
        // A tap elsewhere on the row toggles the checkbox by hand, then applies the same update as
        // a direct tick.
        holder.itemView.setOnClickListener {
            holder.checkSelected.isChecked = !holder.checkSelected.isChecked
            if (holder.checkSelected.isChecked) {
                selectedFilter.add(singleFilter)
                singleFilter.favourite = true
            } else {
                selectedFilter.remove(singleFilter)
                singleFilter.favourite = false
            }
            notifyDataSetChanged()
            clickListener.invoke()
        }
    }

    override fun getItemCount(): Int {
        return getOrderedTeams()?.size ?: 0
    }
}
