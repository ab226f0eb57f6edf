/*
 * Holds the icon, title and badge views of one category row, along with numBadge, a count that
 * FilterCategoryAdapter rebuilds on every bind.
 */
package com.solvotia.player.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvotia.player.R

class FilterCategoryHolder(view: View) : RecyclerView.ViewHolder(view) {
    var numBadge = 0
    var imgIcon: ImageView = view.findViewById(R.id.imgIcon)
    var txtTitle: TextView = view.findViewById(R.id.txtTitle)
    var txtFilterBadge: TextView = view.findViewById(R.id.txtFilterBadge)
}
