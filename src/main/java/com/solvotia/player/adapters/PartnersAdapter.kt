/*
 * Shows partner tiles from an optional list; a null list counts as empty. Each bind resets the
 * tile to a logo on a white background, loads the partner image, and stretches the size layout to
 * full width. The row is then hidden, and a scale-in reveal is posted, timed from the adapter's
 * creation by position. A click passes the row's position to the listener.
 */
package com.solvotia.player.adapters

import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.ScaleAnimation

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.solvotia.player.Partner
import com.solvotia.player.R
import com.solvotia.player.loadUrl

class PartnersAdapter(private val context: Context?,
                      private val listPartners: List<Partner>?,
                      val clickListener: (Int) -> Unit) : RecyclerView.Adapter<PartnerViewHolder>() {

    val TAG: String = javaClass.simpleName
    // The staggered entrance counts from here, so rows first bound after their turn show at once
    private val created = SystemClock.uptimeMillis()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PartnerViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.list_item_boxset_team, parent, false)
        return PartnerViewHolder(view)
    }

    override fun onBindViewHolder(holder: PartnerViewHolder, position: Int) {
        // With no context the row is left exactly as its previous bind set it.
        if(context == null) {
            return
        }

        // The row stays hidden until the posted reveal runs, because setScaleAnimation is what
        // makes it visible again.
        holder.itemView.visibility = View.INVISIBLE
        val partner: Partner? = listPartners?.get(position)
        holder.txtFeedName.text = ""

        // Default to showing the logo on a white background
        holder.imgFeedLogo.visibility = View.VISIBLE
        holder.imgOpen.visibility = View.VISIBLE
        holder.imgPlay.visibility = View.GONE
        holder.imgFeedBackground.setBackgroundColor(ContextCompat.getColor(context, R.color.colorWhite))

        holder.imgFeedLogo.loadUrl(context.applicationContext, partner?.partnerImage)

        // The width is forced to MATCH_PARENT on every bind.
        val params: ViewGroup.LayoutParams = holder.layoutSize.layoutParams
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        holder.layoutSize.layoutParams = params

        holder.itemView.setOnClickListener { clickListener.invoke(position) }

        // Stagger the appearance of each item by its position. A recycled row drops the reveal
        // posted for its earlier bind.
        (holder.itemView.tag as? Runnable)?.let { holder.itemView.removeCallbacks(it) }
        // The Runnable is kept in the view's tag so that the next bind of this view can cancel it.
        val reveal = Runnable { setScaleAnimation(holder.itemView) }
        holder.itemView.tag = reveal
        // Row n is due 500 ms × n after creation. Position 3 bound 700 ms after creation waits
        // 1500 − 700 = 800 ms, and one bound after 2000 ms gets a negative value clamped to 0.
        holder.itemView.postDelayed(reveal, maxOf(0L, created + position * 500L - SystemClock.uptimeMillis()))
    }

    override fun getItemCount(): Int {
        return listPartners?.size ?: 0
    }

    private fun setFadeAnimation(view: View) {
        val anim = AlphaAnimation(0.0f, 1.0f)
        anim.duration = 1000
        view.startAnimation(anim)
    }

    /**
     * Grows the view from zero to full size about its centre over 1000 ms.
     */
    private fun setScaleAnimation(view: View) {
        view.visibility = View.VISIBLE
        val anim = ScaleAnimation(
                0.0f, 1.0f, 0.0f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        )
        anim.duration = 1000
        view.startAnimation(anim)
    }
}
