/*
 * Holds the icon, title and background views of one championship tab, found once per holder so
 * that binding doesn't search the layout again.
 */
package com.solvotia.player.adapters

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solvotia.player.R

class ChampionshipViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    var tabIcon: ImageView = view.findViewById(R.id.tab_icon)
    var tabTitle: TextView = view.findViewById(R.id.tab_title)
    var tabBackground: LinearLayout = view.findViewById(R.id.tab_background)
}
