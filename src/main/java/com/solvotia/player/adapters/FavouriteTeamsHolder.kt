/*
 * Looks up the card, logo, name, checkbox and divider views once per inflated row, so binding can
 * set them without searching again; both the white and default row layouts must define all five
 * ids.
 */
package com.solvotia.player.adapters

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.solvotia.player.R

class FavouriteTeamsHolder(view: View) : RecyclerView.ViewHolder(view) {
  var layoutItemsList: CardView = view.findViewById(R.id.layoutItemsList)
  var imgIcon: ImageView = view.findViewById(R.id.imgIcon)
  var txtTitle: TextView = view.findViewById(R.id.txtTitle)
  var checkSelected: CheckBox = view.findViewById(R.id.checkSelected)
  var divider: View = view.findViewById(R.id.divider)
}
