/*
 * Shows each filter of one CategoryFilter as a row with an optional logo, its name and a checkbox,
 * and keeps the shared selection in Utils.listVideoFiltersTemp in step with those checkboxes.
 * Binding reads each row's checked state from that shared list. Taps on the box or the row write
 * back through saveFilter. resetFilters drops this category's filters from the list and redraws.
 * FilterCategoryAdapter reads the same list to count its badges.
 */
package com.solvotia.player.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solvotia.player.CategoryFilter
import com.solvotia.player.R
import com.solvotia.player.SingleFilter
import com.solvotia.player.Utils
import com.solvotia.player.loadUrl

class FilterAdapter(
    private val context: Context?,
    private val categoryFilter: CategoryFilter
) :
    RecyclerView.Adapter<FilterHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterHolder {
        val v: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_filter, parent, false)
        return FilterHolder(v)
    }

    override fun onBindViewHolder(holder: FilterHolder, position: Int) {

        // With no context the row is left exactly as its previous bind set it, because the return
        // comes before any view is touched.
        context ?: return

        // filter_list is asserted non-null here, while getItemCount reports 0 rows when it is
        // null.
        val filter = categoryFilter.filter_list!![position]

        holder.txtTitle.text = categoryFilter.name
        // Both branches set visibility, so a recycled row never keeps the logo of another filter.
        if (!filter.logo.isNullOrEmpty()) {
            holder.imgIcon.visibility = View.VISIBLE
            holder.imgIcon.loadUrl(context.applicationContext, filter.logo)
        } else {
            holder.imgIcon.visibility = View.GONE
        }
        holder.txtTitle.text = filter.name
        // Membership is decided by contains, so it depends on how SingleFilter defines equality.
        holder.checkSelected.isChecked = Utils.listVideoFiltersTemp.contains(filter)
        // By the time the click listener runs, the checkbox has already toggled itself, so its new
        // state is saved as it stands.
        holder.checkSelected.setOnClickListener { saveFilter(filter, holder.checkSelected.isChecked)
        }
        holder.itemView.setOnClickListener {
            // A tap on the row flips the box by hand and then saves, which gives the same result
            // as tapping the box itself.
            holder.checkSelected.isChecked = !holder.checkSelected.isChecked
            saveFilter(filter, holder.checkSelected.isChecked)
        }
    }

    /**
     * A checked filter is added to the shared selection. An unchecked one is removed only when the
     * list holds it.
     */
    private fun saveFilter(filter: SingleFilter, isChecked: Boolean) {
        if (isChecked) {
            Utils.listVideoFiltersTemp.add(filter)
        } else {
            if (Utils.listVideoFiltersTemp.isNotEmpty() && Utils.listVideoFiltersTemp.contains(
                    filter
                )
            ) {
                Utils.listVideoFiltersTemp.remove(filter)
            }
        }
    }

    override fun getItemCount(): Int {
        return categoryFilter.filter_list?.size ?: 0
    }

    /**
     * Only this category's filters are removed, so selections made in other categories remain. The
     * full redraw then shows every row here unchecked.
     */
    fun resetFilters() {
        categoryFilter.filter_list?.forEach {
            if (Utils.listVideoFiltersTemp.isNotEmpty() && Utils.listVideoFiltersTemp.contains(it)) {
                Utils.listVideoFiltersTemp.remove(it)
            }
        }
        notifyDataSetChanged()
    }
}
