/*
 * Holds the views of one carousel row so the adapter can toggle the row and update its text and
 * slider without repeated lookups. All views except the outer layout are resolved through private
 * View extension properties. Each property calls findViewById on every access, so the holder reads
 * them once in its constructor.
 */
package com.solvotia.player.adapters

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solvotia.player.R

import ss.com.bannerslider.Slider

// The views of list_item_carousel, looked up by id on the item view.
private val View.txtTitle get() = findViewById<TextView>(R.id.txtTitle)
private val View.txtLive get() = findViewById<TextView>(R.id.txtLive)
private val View.layoutLocation get() = findViewById<LinearLayout>(R.id.layoutLocation)
private val View.txtLocation get() = findViewById<TextView>(R.id.txtLocation)
private val View.carouselView get() = findViewById<Slider>(R.id.carouselView)

class CarouselViewHolder(view: View): RecyclerView.ViewHolder(view) {
    // This is the container that showCarousel hides and resizes.
    var layoutCarousel: RelativeLayout = view.findViewById(R.id.layoutCarousel)
    var txtTitle: TextView = view.txtTitle
    var txtLive: TextView = view.txtLive
    var layoutLocation: LinearLayout = view.layoutLocation
    var txtLocation: TextView = view.txtLocation
    var carouselView: Slider = view.carouselView
}
