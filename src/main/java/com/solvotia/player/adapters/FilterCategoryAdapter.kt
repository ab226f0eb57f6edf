/*
 * Lists filter categories, each with a drawable icon looked up by name and a badge counting how
 * many of its filters are in Utils.listVideoFiltersTemp. A tap passes the row's position and
 * category to clickListener. refreshFilters redraws every row so the badges pick up selections
 * changed elsewhere, for example in FilterAdapter.
 */
package com.solvotia.player.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solvotia.player.CategoryFilter
import com.solvotia.player.R
import com.solvotia.player.Utils

class FilterCategoryAdapter(
    private val context: Context?,
    private val filters: List<CategoryFilter>,
    val clickListener: (Int, CategoryFilter) -> Unit
) :
    RecyclerView.Adapter<FilterCategoryHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterCategoryHolder {
        val v: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_category_filter, parent, false)
        return FilterCategoryHolder(v)
    }

    override fun onBindViewHolder(holder: FilterCategoryHolder, position: Int) {
        val filter = filters[position]

        holder.txtTitle.text = filter.name

        if (!filter.icon_name.isNullOrEmpty()) {
            // icon_name is resolved at run time to a drawable id in the app's own package.
            // getIdentifier returns 0 when no drawable has that name.
            val iconResource = context?.resources?.getIdentifier(
                filter.icon_name,
                "drawable",
                context?.packageName
            )
            holder.imgIcon.setImageResource(iconResource!!)

        } else {
            // Clearing the image stops a recycled row from showing another category's icon.
            holder.imgIcon.setImageDrawable(null)
        }
        // The holder is reused, so its count restarts at zero on each bind. Example: with 2 of 4
        // filters selected the badge reads "2", and with none selected it is hidden.
        holder.numBadge = 0

        // Count the selected filters of this category for the badge
        filter.filter_list?.forEach {
            if (Utils.listVideoFiltersTemp.contains(it)) {
                holder.numBadge ++
            }
        }
        if (holder.numBadge > 0) {
            holder.txtFilterBadge.text = holder.numBadge.toString()
            holder.txtFilterBadge.visibility = View.VISIBLE
        } else {
            holder.txtFilterBadge.visibility = View.GONE
        }

        holder.itemView.setOnClickListener {
            // The position captured when the row was bound is the one passed on.
            clickListener(position, filter)
        }

    }

    override fun getItemCount(): Int {
        return filters.size
    }

    fun refreshFilters() {
        this.notifyDataSetChanged()
    }
}
