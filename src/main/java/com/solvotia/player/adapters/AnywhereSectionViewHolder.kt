/*
 * Looks up the five views of a normal row once by id, so the adapter's bind code can reuse them
 * each time the row is recycled.
 */
package com.solvotia.player.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvotia.player.R

class AnywhereSectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    var imgThumb :ImageView = view.findViewById(R.id.imgThumb)
    var txtDuration: TextView = view.findViewById(R.id.txtDuration)
    var txtSection: TextView = view.findViewById(R.id.txtSection)
    var txtTitle: TextView = view.findViewById(R.id.txtTitle)
    var txtSubtitle: TextView = view.findViewById(R.id.txtSubtitle)
}
