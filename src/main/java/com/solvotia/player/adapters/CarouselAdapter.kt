/*
 * Shows a single list row that hosts a banner slider of up to five live fixtures or of the items
 * in the first section of a video feed. When both are given, the live fixtures are used. A binding
 * starts by hiding the row, then installs an inner slider adapter, then sets slide-change and
 * click listeners, then fills the text for slide 0 and shows the row again. The inner adapter
 * counts the slides and loads each thumbnail. Its image listener stacks an overlay and a gradient
 * over the loaded picture. The slide-change listener and showItem keep the title, live badge and
 * location in step with the visible slide.
 */
package com.solvotia.player.adapters

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey
import com.solvotia.player.Anywhere
import com.solvotia.player.Fixture
import com.solvotia.player.R
import com.solvotia.player.loadUrl
import com.solvotia.player.toPx

import kotlin.math.min

import ss.com.bannerslider.adapters.SliderAdapter
import ss.com.bannerslider.viewholder.ImageSlideViewHolder

/**
 * Both data sources are nullable, and every method checks liveEvents first. clickListener receives
 * the slide position, not the adapter position, which is always 0.
 */
class CarouselAdapter(
    private val context: Context?,
    val liveEvents: Fixture?,
    val vodFeed: Anywhere?,
    val clickListener: (position: Int) -> Unit
) : RecyclerView.Adapter<CarouselViewHolder>() {

    val TAG = this.javaClass.simpleName

    /**
     * Cap on live slides: with a total of 8 it shows 5, and with a total of 3 it shows 3.
     */
    val maxLiveCarousel = 5

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarouselViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.list_item_carousel, parent, false)
        return CarouselViewHolder(view)
    }

    /**
     * Does nothing without a context, because the image layers and the app context used for
     * loading both come from it.
     */
    override fun onBindViewHolder(holder: CarouselViewHolder, position: Int) {
        if (context == null) {
            return
        }
        Log.d(TAG, "onBindViewHolder: $position")

        showCarousel(false, holder)
        // Indicators start hidden, and getItemCount turns them on only when there are at least two
        // slides.
        holder.carouselView.hideIndicators()
        holder.carouselView.setAdapter(object : SliderAdapter() {
            override fun getItemCount(): Int {
                var count = 0
                if (liveEvents != null) {
                    // The count comes from the total field rather than the fixtures list, and the
                    // fixtures are later indexed with positions below this count.
                    count = min(liveEvents.total.toInt(), maxLiveCarousel)
                }
                else if (vodFeed != null) {
                    // Only the first section's items are used, and a null item list gives zero
                    // slides.
                    count = vodFeed.sections.first().itemData?.size ?: 0
                }
                if (count > 1) {
                    holder.carouselView.showIndicators()
                }
                return count
            }

            override fun onBindImageSlide(position: Int, imageSlideViewHolder: ImageSlideViewHolder?) {
                var url = ""
                if (liveEvents != null) {
                    url = liveEvents.fixtures[position].thumbnail
                }
                else if (vodFeed != null) {
                    url = vodFeed.sections.first().itemData?.get(position)?.mediaData?.thumbnailUrl ?: ""
                    // Appends the slider's measured width, e.g. width 1080 gives "...width/1080".
                    // This is 0 if the slider has not been measured yet. A missing URL stays empty.
                    if (url.isNotEmpty()) url += "width/${holder.carouselView.measuredWidth}"
                }

                if (url.isNotEmpty()) {

                    // Runs before Glide would set the image itself.
                    val listener: RequestListener<Drawable> = object : RequestListener<Drawable> {
                        // Returning false leaves failure handling to Glide's normal target path.
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable?>?, isFirstResource: Boolean): Boolean {
                            return false
                        }

                        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable?>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            try {
                                // Picture at the bottom, overlay and gradient layered on top of it
                                val layers = arrayOf(resource, ContextCompat.getDrawable(context, R.drawable.carousel_overlay), ContextCompat.getDrawable(context, R.drawable.gradient_black_transparent))
                                val layerDrawable = LayerDrawable(layers)
                                // The picture's own size defines the frame for the other two
                                // layers, and a null picture gives 0 for both.
                                val intrinsicWidth = layers[0]?.intrinsicWidth ?: 0
                                val intrinsicHeight = layers[0]?.intrinsicHeight ?: 0
                                layerDrawable.setLayerInset(0, 0, 0, 0, 0)
                                // Pins the overlay at its own size to the bottom-left corner. For
                                // a 1000x600 picture and a 200x100 overlay, the top inset is 500
                                // and the right inset is 800.
                                layerDrawable.setLayerInset(1, 0, intrinsicHeight - (layers[1]?.intrinsicHeight ?: 0), intrinsicWidth - (layers[1]?.intrinsicWidth ?: 0), 0)
                                // The gradient spans the full width over the bottom 125.toPx()
                                // pixels. If that is 375 on a 600-high picture, the top inset is
                                // 225.
                                layerDrawable.setLayerInset(2, 0, intrinsicHeight - 125.toPx(), 0, 0)
                                imageSlideViewHolder?.imageView?.setImageDrawable(layerDrawable)
                            } catch (e: Resources.NotFoundException) {
                                Log.d(TAG, "Error creating shadows overlay for carousel picture")
                            }
                            // Returning true tells Glide the resource was handled, so only the
                            // layered drawable reaches the ImageView; if a layer lookup failed,
                            // the view is left unchanged.
                            return true
                        }

                    }

                    imageSlideViewHolder?.imageView?.let {imageView ->
                        val appContext = context.applicationContext
                        // Keying the cache on the URL keeps images for different appended widths
                        // apart.
                        val signature = ObjectKey(url)
                        val requestOptions = RequestOptions().signature(signature)
                        imageView.loadUrl(appContext, url, requestOptions, listener)
                    }
                    // Runs on every bind that has a URL, so each slide fades in again when it is
                    // rebound.
                    setFadeAnimation(imageSlideViewHolder?.imageView!!)
                }
            }
        })
        // Mirrors the title and location logic of showItem.
        holder.carouselView.setSlideChangeListener { position ->
            if (liveEvents != null) {
                holder.txtLive.visibility = View.VISIBLE
                if (liveEvents.fixtures[position].type == "fixture") {
                    holder.txtTitle.text = liveEvents.fixtures[position].homeTeam?.name + " v " + liveEvents.fixtures[position].awayTeam?.name
                } else if (liveEvents.fixtures[position].type == "event") {
                    holder.txtTitle.text = liveEvents.fixtures[position].name.toString()
                }
                else {
                    holder.txtTitle.text = ""
                }
                val location: String? = liveEvents.fixtures[position].stadium?.name
                holder.layoutLocation.visibility = if (location == null) View.GONE else View.VISIBLE
                holder.txtLocation.text = location
            }
            else if (vodFeed != null) {
                holder.txtLive.visibility = View.GONE
                holder.txtTitle.text = vodFeed.sections.first().itemData?.get(position)?.metaData?.title
            }
        }

        // Forwards only the slide position, and the caller maps it back to its own data.
        holder.carouselView.setOnSlideClickListener { position ->
            clickListener(position)
        }
        // Fills the text for the first slide, since the change listener has not fired yet.
        showItem(holder, 0)
        showCarousel(true, holder)


    }

    /**
     * Fades the view from transparent to opaque over 200 ms.
     */
    private fun setFadeAnimation(view: View) {
        val anim = AlphaAnimation(0.0f, 1.0f)
        anim.duration = 200
        view.startAnimation(anim)
    }

    /**
     * Hiding swaps in zero-size RelativeLayout params so the row takes no space. Showing edits
     * whatever params are present, which after a hide are those zero-size ones, setting them to
     * full width and content height.
     */
    fun showCarousel(show:Boolean, holder: CarouselViewHolder) {
        if (show) {
            holder.layoutCarousel.visibility = View.VISIBLE
            val lp = holder.layoutCarousel.layoutParams
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            holder.layoutCarousel.layoutParams = lp
        } else {
            holder.layoutCarousel.visibility = View.GONE
            holder.layoutCarousel.layoutParams = RelativeLayout.LayoutParams(0, 0)
        }
    }

    /**
     * Uses the same title rules as the slide-change listener. When a live location is null,
     * though, it leaves the old location text in place, and for the video feed it changes the text
     * only when the position is within the first section's items.
     */
    fun showItem(holder: CarouselViewHolder, position: Int) {
        if (context == null) {
            return
        }
        if (liveEvents != null) {
            holder.txtLive.visibility = View.VISIBLE
            if (liveEvents.fixtures[position].type == "fixture") {
                holder.txtTitle.text = liveEvents.fixtures[position].homeTeam?.name + " v " + liveEvents.fixtures[position].awayTeam?.name
            } else if (liveEvents.fixtures[position].type == "event") {
                holder.txtTitle.text = liveEvents.fixtures[position].name.toString()
            }
            else {
                holder.txtTitle.text = ""
            }
            val location: String? = liveEvents.fixtures[position].stadium?.name
            if (location == null) {
                holder.layoutLocation.visibility = View.GONE
            } else {
                holder.layoutLocation.visibility = View.VISIBLE
                holder.txtLocation.text = location
            }

        }
        else if (vodFeed != null) {
            // Video items never show a location.
            holder.layoutLocation.visibility = View.GONE
            if (vodFeed.sections.size > 0 && (vodFeed.sections.first().itemData?.size ?: 0) > position) {
                holder.txtLive.visibility = View.GONE
                holder.txtTitle.text = vodFeed.sections.first().itemData?.get(position)?.metaData?.title
            }
        }
    }

    // A single row that holds the whole slider
    override fun getItemCount(): Int {
        return 1
    }

}
