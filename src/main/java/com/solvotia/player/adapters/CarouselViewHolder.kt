package com.solvotia.player.adapters

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solvotia.player.R

import kotlinx.android.synthetic.main.list_item_carousel.view.*

import ss.com.bannerslider.Slider

/**
 * A missing or mistyped layoutCarousel view fails here with a cast exception rather than later.
 */
class CarouselViewHolder(view: View): RecyclerView.ViewHolder(view) {
    var layoutCarousel: RelativeLayout = view.findViewById(R.id.layoutCarousel) as RelativeLayout
    var txtTitle: TextView = view.txtTitle
    var txtLive: TextView = view.txtLive
    var layoutLocation: LinearLayout = view.layoutLocation
    var txtLocation: TextView = view.txtLocation
    var carouselView: Slider = view.carouselView
}
