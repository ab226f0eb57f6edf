/*
 * Shows each non-empty section of an Anywhere feed as a row with a title, a horizontal list of
 * items and two buttons that open the section in ViewAllActivity. Each bound row builds its own
 * AnywhereSectionAdapter. That adapter's item clicks reach clickListener together with the owning
 * section. getItemCount and onBindViewHolder apply the same filter, so adapter positions index the
 * filtered list.
 */
package com.solvotia.player.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvotia.player.Anywhere
import com.solvotia.player.FeedType
import com.solvotia.player.ItemData
import com.solvotia.player.MainActivity
import com.solvotia.player.R
import com.solvotia.player.Section
import com.solvotia.player.ViewAllActivity

class AnywhereListAdapter (private val context: Context?, private val anywhereFeed: Anywhere?, private val urlFeed: String, val champKey: String = "", val clickListener: ((Int, ItemData, Section?) -> Unit)?)
    : RecyclerView.Adapter<CategoryViewHolder>()  {

    val TAG = this.javaClass.simpleName


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.list_item_category, parent, false)
        return CategoryViewHolder(itemView)
    }


    /**
     * The filter is rerun on every bind, so with sections [A (empty), B, C] position 0 binds B and
     * position 1 binds C.
     */
    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        //only non-empty sections are shown
        val section = anywhereFeed?.sections
                ?.filterNot { it.itemData!!.isEmpty() }
                ?.get(position)
        // This writes urlFeed into the section object held by the feed, not into a copy made here.
        section?.url = urlFeed

        holder.txtName?.text = section?.name
        //adapter for list of items
        holder.listItems?.layoutManager = GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false)
        //set margin
        val lp = holder.listItems?.layoutParams as RelativeLayout.LayoutParams?
        lp?.bottomMargin = 0
        holder.listItems?.layoutParams = lp
        // The lambda's position is the item's index inside the section and shadows the row
        // position.
        val adapter = AnywhereSectionAdapter(context, section, R.layout.list_item_anywhere, urlFeed, false) { position, itemData ->
            clickListener?.invoke(position, itemData, section)
        }
        holder.listItems?.adapter = adapter
        holder.itemView.visibility = View.VISIBLE

        // This local listener shadows the constructor's clickListener, and both buttons share it.
        val clickListener = View.OnClickListener {
            if (section != null) {
                // The launch casts context to MainActivity and uses request code 3.
                val intent = Intent (context, ViewAllActivity::class.java)
                intent.putExtra("feedContent", section)
                intent.putExtra("feedType", FeedType.anywhere.name)
                intent.putExtra("feedTitle", section.name)
                intent.putExtra("feedUrl", urlFeed)
                intent.putExtra("champKey", champKey)
                (context as MainActivity).startActivityForResult(intent, 3)
            }
        }
        holder.btnShowAll?.setOnClickListener(clickListener)
        holder.btnPlus?.setOnClickListener(clickListener)
    }


    /**
     * Returns 0 when the feed or its sections are null.
     */
    override fun getItemCount(): Int {
        //only non-empty sections are counted
        return anywhereFeed?.sections
                ?.filterNot { it.itemData!!.isEmpty() }
                ?.size ?: 0
    }


}
