/*
 * Caches the icon, title, next arrow and badge views of one list_item_more row, which MoreAdapter
 * shows, hides or fills per entry.
 */
package com.solvotia.player.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solvotia.player.R

class MoreItemViewHolder(poster: View) : RecyclerView.ViewHolder(poster) {
    var imgIcon: ImageView = poster.findViewById(R.id.imgIcon)
    var txtTitle: TextView = poster.findViewById(R.id.txtTitle)
    var imgNext: ImageView = poster.findViewById(R.id.imgNext)
    var badge: TextView = poster.findViewById(R.id.badge)
}
