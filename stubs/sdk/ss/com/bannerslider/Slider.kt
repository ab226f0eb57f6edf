// Stand-in for the banner slider library's Slider (a UI library that can't be had here): shows the adapter's image
// slides one at a time, changes slide on a horizontal swipe and reports taps and slide changes.
package ss.com.bannerslider

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import ss.com.bannerslider.adapters.SliderAdapter
import ss.com.bannerslider.viewholder.ImageSlideViewHolder
import kotlin.math.abs

class Slider(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private var adapter: SliderAdapter? = null
    private val slides = ArrayList<ImageSlideViewHolder>()
    private val bound = HashSet<Int>()
    private val indicators = LinearLayout(context)
    private var slideChangeListener: ((Int) -> Unit)? = null
    private var slideClickListener: ((Int) -> Unit)? = null
    private var downX = 0f

    var selectedSlide = 0
        private set

    /**
     * attrs goes only to FrameLayout; the library's Slider reads its slider_ attributes from it,
     * such as the autoplay interval.
     */
    init {
        addView(indicators, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
    }

    /**
     * One ImageView and one indicator per slide; the first slide shows. A slide is bound when it first shows
     * with the slider laid out, so the adapter sees the slider's measured width.
     */
    fun setAdapter(adapter: SliderAdapter) {
        for (slide in slides) {
            removeView(slide.imageView)
        }
        slides.clear()
        bound.clear()
        indicators.removeAllViews()
        this.adapter = adapter
        val size = (8 * resources.displayMetrics.density).toInt()
        for (i in 0 until adapter.getItemCount()) {
            val imageView = ImageView(context)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            addView(imageView, i, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            slides.add(ImageSlideViewHolder(imageView))
            val dot = View(context)
            dot.background = GradientDrawable().apply { shape = GradientDrawable.OVAL }
            val lp = LinearLayout.LayoutParams(size, size)
            lp.setMargins(size / 2, size, size / 2, size)
            indicators.addView(dot, lp)
        }
        showSlide(0)
    }

    fun setSlideChangeListener(listener: (Int) -> Unit) {
        slideChangeListener = listener
    }

    fun setOnSlideClickListener(listener: (Int) -> Unit) {
        slideClickListener = listener
    }

    fun showIndicators() {
        indicators.visibility = View.VISIBLE
    }

    fun hideIndicators() {
        indicators.visibility = View.GONE
    }

    private fun showSlide(position: Int) {
        selectedSlide = position
        slides.forEachIndexed { i, slide -> slide.imageView.visibility = if (i == position) View.VISIBLE else View.GONE }
        for (i in 0 until indicators.childCount) {
            (indicators.getChildAt(i).background as GradientDrawable).setColor(if (i == position) Color.WHITE else Color.GRAY)
        }
        bindSelected()
    }

    private fun bindSelected() {
        if (width > 0 && selectedSlide < slides.size && bound.add(selectedSlide)) {
            adapter?.onBindImageSlide(selectedSlide, slides[selectedSlide])
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        bindSelected()
    }

    // A tap reports the slide; a swipe further than the touch slop moves to the next or previous slide.
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> downX = event.x
            MotionEvent.ACTION_UP -> {
                val dx = event.x - downX
                if (abs(dx) <= ViewConfiguration.get(context).scaledTouchSlop) {
                    performClick()
                    slideClickListener?.invoke(selectedSlide)
                } else {
                    val next = selectedSlide + if (dx < 0) 1 else -1
                    if (next in slides.indices) {
                        showSlide(next)
                        slideChangeListener?.invoke(next)
                    }
                }
            }
        }
        return true
    }
}
