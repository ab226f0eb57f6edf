// Stand-in for the banner slider library's adapter (the library can't be had here): the slides a Slider shows.
package ss.com.bannerslider.adapters

import ss.com.bannerslider.viewholder.ImageSlideViewHolder

abstract class SliderAdapter {
    abstract fun getItemCount(): Int
    abstract fun onBindImageSlide(position: Int, imageSlideViewHolder: ImageSlideViewHolder?)
}
