/*
 * Finds the title and background views of a scores row once, when the holder is built, so that
 * each bind only sets their content.
 */
package com.solvotia.player.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvotia.player.R

class ScoresViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    var txtTitle: TextView = view.findViewById(R.id.txtTitle)
    var imgBackground: ImageView = view.findViewById(R.id.imgBackground)
}
