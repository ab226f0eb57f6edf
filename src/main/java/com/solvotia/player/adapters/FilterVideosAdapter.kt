/*
 * Shows categories as tabs with upper-cased titles and the icon hidden, and highlights at most one
 * tab. selectedPosition holds the highlighted index, or NO_POSITION for none. A tap stores the new
 * index, redraws every tab so the old one loses its highlight, and then calls clickListener.
 * resetFilter clears the highlight.
 */
package com.solvotia.player.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.solvotia.player.Category
import com.solvotia.player.R

class FilterVideosAdapter  (
    private val context: Context?,
    private val items: List<Category>,
    val clickListener: (Int, Category) -> Unit
) :
    RecyclerView.Adapter<FilterVideoHolder>() {

    /**
     * NO_POSITION is -1 and matches no index, so no tab starts out highlighted.
     */
    var selectedPosition = RecyclerView.NO_POSITION

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterVideoHolder {
        val v: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_championship, parent, false)
        return FilterVideoHolder(v)
    }

    override fun onBindViewHolder(holder: FilterVideoHolder, position: Int) {

        // The colours below need a context. Without one, the row keeps whatever its previous bind
        // set.
        context ?: return

        val item = items[position]

        // toUpperCase uses the device's default locale.
        holder.tabTitle.text = item.name.toUpperCase()
        holder.tabIcon.visibility = View.GONE

        holder.itemView.setOnClickListener {
            // Example: with tab 0 selected, tapping tab 2 sets the index to 2, and the full redraw
            // repaints tab 0 plain and tab 2 highlighted.
            selectedPosition = position
            notifyDataSetChanged()
            clickListener(position, items[position])
        }

        // Both branches set background and text colour, because a recycled holder may still carry
        // the other style.
        if (position == selectedPosition) {
            holder.tabBackground.setBackgroundResource(R.drawable.rounded_filter_selected)
            holder.tabTitle.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.colorWhite
                )
            )
        } else {
            holder.tabBackground.setBackgroundResource(R.drawable.rounded_filter)
            holder.tabTitle.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.colorFilterTextDisabled
                )
            )
        }

    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun resetFilter() {
        // The full redraw repaints every tab in the unselected style.
        selectedPosition = RecyclerView.NO_POSITION
        notifyDataSetChanged()
    }


}
