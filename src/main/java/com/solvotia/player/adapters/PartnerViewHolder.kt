/*
 * Caches the views of one partner tile, found once at construction. PartnersAdapter sizes
 * layoutSize, colours the background, loads the logo, clears the name and toggles the play and
 * open icons.
 */
package com.solvotia.player.adapters

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solvotia.player.R

class PartnerViewHolder (poster: View) : RecyclerView.ViewHolder(poster){
    var layoutSize: RelativeLayout = poster.findViewById(R.id.layoutSize)
    var imgFeedBackground: ImageView = poster.findViewById(R.id.imgFeedBackground)
    var imgFeedLogo: ImageView = poster.findViewById(R.id.imgFeedLogo)
    var txtFeedName: TextView = poster.findViewById(R.id.txtFeedName)
    var imgPlay: ImageView = poster.findViewById(R.id.imgPlay)
    var imgOpen: ImageView = poster.findViewById(R.id.imgOpen)
}
