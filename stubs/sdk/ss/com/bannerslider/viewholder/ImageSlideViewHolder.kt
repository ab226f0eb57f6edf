// Stand-in for the banner slider library's slide holder (the library can't be had here): the ImageView of one slide.
package ss.com.bannerslider.viewholder

import android.widget.ImageView

/**
 * No bindImageSlide(url) here, unlike the library's holder.
 */
class ImageSlideViewHolder(val imageView: ImageView)
