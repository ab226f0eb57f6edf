/*
 * Finds the thumbnail, duration, section, title and subtitle views of a list_item_favourite row
 * once at creation, so the adapter can fill them directly each time the row is reused.
 */
package com.solvotia.player.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvotia.player.R

class FavouritesViewHolder(view: View): RecyclerView.ViewHolder(view) {
  var imgThumb: ImageView = view.findViewById(R.id.imgThumb)
  var txtDuration: TextView = view.findViewById(R.id.txtDuration)
  var txtSection: TextView = view.findViewById(R.id.txtSection)
  var txtTitle: TextView = view.findViewById(R.id.txtTitle)
  var txtSubtitle: TextView = view.findViewById(R.id.txtSubtitle)
}
