/*
 * Finds a filter row's icon, title, checkbox and divider once, so TeamFilterAdapter can show, hide
 * or set them on each bind.
 */
package com.solvotia.player.adapters

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvotia.player.R

class TeamFilterHolder(view: View) : RecyclerView.ViewHolder(view) {
    var imgIcon: ImageView = view.findViewById(R.id.imgIcon)
    var txtTitle: TextView = view.findViewById(R.id.txtTitle)
    var checkSelected: CheckBox = view.findViewById(R.id.checkSelected)
    var divider: View = view.findViewById(R.id.divider)
}
