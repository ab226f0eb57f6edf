/*
 * Shows every section as a tab with its upper-cased name and logo, highlighting the one at
 * selectedPosition. A tap or a call to selectChampionship sets selectedPosition, refreshes the
 * affected rows and reports the position and section to clickListener. The optional
 * GridLayoutManager is copied into the private manager field in init.
 */
package com.solvotia.player.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvotia.player.R
import com.solvotia.player.SubSection
import com.solvotia.player.loadUrl

class ChampionshipTabAdapter(
    private val context: Context?,
    private val items: List<SubSection>,
    val _manager : GridLayoutManager? = null,
    val clickListener: (Int, SubSection) -> Unit
) : RecyclerView.Adapter<ChampionshipViewHolder>() {

    private val manager : GridLayoutManager?
    var selectedPosition = RecyclerView.NO_POSITION
    init {
        manager = _manager
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChampionshipViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_championship, parent, false)
        return ChampionshipViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChampionshipViewHolder, position: Int) {
        if (context == null)
            return
        val item = items[position]
        holder.tabTitle.text = item.name.toUpperCase()

        // Zeroes the icon's bounds before the new logo is loaded into it.
        holder.tabIcon.layout(0, 0, 0, 0)

        holder.tabIcon.loadUrl(context.applicationContext, item.logo)
        holder.itemView.setOnClickListener {
            // Remembered so that only the old and new tabs are redrawn instead of the whole list.
            val previousSelectedPosition = selectedPosition;
            selectedPosition = position;
            notifyItemChanged(position)
            // Refresh the previously selected tab after the current change is dispatched
            holder.itemView.post {
                // Posted to the row's message queue, so this update runs after the change for the
                // new position.
                notifyItemChanged(previousSelectedPosition)
            }
            // item is captured at bind time, so the callback receives the section shown in this
            // row.
            clickListener.invoke(position, item)
        }

        if (position == selectedPosition)
            holder.tabBackground.setBackgroundResource(R.drawable.rounded_championship_selected)
        else
            holder.tabBackground.setBackgroundResource(R.drawable.rounded_champtionship)
    }

    override fun getItemCount(): Int = items.size

    /**
     * Selects the first section whose slug matches, reports it to clickListener and returns its
     * index. If no slug matches, it returns -1 and leaves the selection and callback untouched.
     */
    fun selectChampionship(slug: String): Int {
        val item = items.firstOrNull {
            it.slug == slug
        }

        if (item != null) {
            selectedPosition = items.indexOf(item)
            clickListener.invoke(selectedPosition, item)
            // A full refresh is used because the previously selected position isn't remembered
            // here.
            notifyDataSetChanged()
            return selectedPosition
        }
        return -1
    }

}
