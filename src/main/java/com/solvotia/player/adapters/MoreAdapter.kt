/*
 * Lists menu entries, each a triple of title, optional drawable id and optional badge count. An
 * entry with a null drawable is bound as an underlined section header, and getItemViewType keeps
 * header rows apart from ordinary ones. changeItems sets the badge count on entries with one
 * particular icon, and reloadItems replaces the whole list. Both redraw every row through
 * notifyDataSetChanged. A click reports the row's position to the optional listener.
 */
package com.solvotia.player.adapters

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.solvotia.player.R
import com.solvotia.player.toPx

class MoreAdapter(private val context: Context?,
                  private var items: List<Triple<String, Int?, Int?>>,
                  val clickListener: ((Int) -> Unit)?) : RecyclerView.Adapter<MoreItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MoreItemViewHolder {
        // Both view types inflate the same layout; headers differ only by what onBindViewHolder
        // changes.
        val view: View = LayoutInflater.from(context).inflate(R.layout.list_item_more, parent, false)
        return MoreItemViewHolder(view)
    }

    // Headers get their own view type, so a header's row is never reused for an ordinary item
    override fun getItemViewType(position: Int): Int = if (items[position].second == null) 1 else 0

    override fun onBindViewHolder(holder: MoreItemViewHolder, position: Int) {
        holder.txtTitle.text = items[position].first
        // A positive third value shows as the badge's count
        holder.badge.text = items[position].third?.toString()
        // For example, a count of 3 shows "3", while 0 sets the text "0" but hides the badge, and
        // null hides it too.
        holder.badge.visibility = if ((items[position].third ?: 0) > 0) View.VISIBLE else View.GONE
        if (items[position].second != null) {
            // The nospace drawable id hides the icon instead of being drawn.
            if (items[position].second == R.drawable.nospace) {
                holder.imgIcon.visibility = View.GONE
            } else {
                holder.imgIcon.visibility = View.VISIBLE
                holder.imgIcon.setImageResource(items[position].second!!)
            }
        } else {
            // Items without an icon are shown as underlined section headers
            holder.itemView.background = null
            holder.imgNext.visibility = View.GONE
            holder.imgIcon.visibility = View.GONE
            // Only the top padding changes, to 30 converted by toPx; the other sides keep their
            // current values.
            holder.itemView.setPadding(holder.itemView.paddingLeft, 30.toPx(),
                    holder.itemView.paddingRight, holder.itemView.paddingBottom)
            holder.txtTitle.paintFlags = Paint.UNDERLINE_TEXT_FLAG
        }
        // The position is captured at bind time, and the listener receives that index.
        holder.itemView.setOnClickListener { clickListener?.invoke(position) }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Every entry whose icon is icon_more_7 gets the new count, and all other entries pass through
     * unchanged. Passing 0 therefore hides that badge.
     */
    fun changeItems(changeBadge: Int) {
        val changedList: List<Triple<String, Int?, Int?>> = items.map {
            when(it.second) {
                R.drawable.icon_more_7 -> it.copy(third = changeBadge)
                else -> it
            }
        }
        items = changedList
        this.notifyDataSetChanged()
    }

    fun reloadItems(newItems: List<Triple<String, Int?, Int?>>) {
        items = newItems
        this.notifyDataSetChanged()
    }
}
