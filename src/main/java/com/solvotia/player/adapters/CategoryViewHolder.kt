/*
 * Holds the views of a category row, and each one is nullable because findViewById returns null
 * when the layout has no such id. It also carries a cell height that starts at 0 and the feed last
 * bound to the row.
 */
package com.solvotia.player.adapters

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solvotia.player.Feed
import com.solvotia.player.R

class CategoryViewHolder(view: View):RecyclerView.ViewHolder(view) {
    var layoutCategory: RelativeLayout? = view.findViewById(R.id.layoutCategory)
    var backgroundCategory: ImageView? = view.findViewById(R.id.backgroundCategory)
    var headerLayout: LinearLayout? = view.findViewById(R.id.headerLayout)
    var btnShowAll: Button? = view.findViewById(R.id.btnShowAll)
    var btnPlus: ImageButton? = view.findViewById(R.id.btnPlus)
    var txtName: TextView? = view.findViewById(R.id.txtName)
    var listItems: RecyclerView? = view.findViewById(R.id.listItems)
    var cellHeight = 0
    /**
     * The feed bound last: a response for a feed bound before it is dropped.
     */
    var feed: Feed? = null
}
