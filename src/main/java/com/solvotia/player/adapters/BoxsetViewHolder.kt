/*
 * Looks up the row's views once, when the holder is created, so each bind reuses them; every
 * layout inflated for it must contain all five ids.
 */
package com.solvotia.player.adapters

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solvotia.player.R

class BoxsetViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    var layoutSize: RelativeLayout = view.findViewById(R.id.layoutSize)
    var imgFeedBackground: ImageView = view.findViewById(R.id.imgFeedBackground)
    var imgFeedLogo: ImageView = view.findViewById(R.id.imgFeedLogo)
    var txtFeedName: TextView = view.findViewById(R.id.txtFeedName)
    /**
     * Looked up as a RelativeLayout but kept as a plain View, because only its background is
     * changed.
     */
    var txtBackground: View = view.findViewById<RelativeLayout>(R.id.txtBackground)
}
