/*
 * Caches the icon, title and checkbox views of one filter row, so FilterAdapter's bind can set
 * them without looking each one up again.
 */
package com.solvotia.player.adapters

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvotia.player.R

class FilterHolder (view: View) :RecyclerView.ViewHolder(view) {
    var imgIcon: ImageView = view.findViewById(R.id.imgIcon)
    var txtTitle: TextView = view.findViewById(R.id.txtTitle)
    var checkSelected: CheckBox = view.findViewById(R.id.checkSelected)
}
