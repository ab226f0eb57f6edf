/*
 * Holds the icon, title and background views of one filter tab, found once when the holder is
 * created so each bind can set them directly.
 */
package com.solvotia.player.adapters

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solvotia.player.R

class ChampionshipFilterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    var tabIcon: ImageView = view.findViewById(R.id.tab_icon)
    var tabTitle: TextView = view.findViewById(R.id.tab_title)
    var tabBackground: RelativeLayout = view.findViewById(R.id.tab_background)
}
