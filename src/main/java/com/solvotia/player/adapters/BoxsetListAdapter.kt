/*
 * Shows the items of a boxset feed as a scrolling list of rows, each with a name, a background
 * image and a logo. onCreateViewHolder picks the row layout from the feed type, and
 * onBindViewHolder fills a recycled row from boxsetFeed.boxsetItems at that position. Images load
 * through Glide with a cache key tied to Utils.lastCacheTime. Taps go back to the caller through
 * clickListener with the row's position and holder, and each bound row fades in.
 */
package com.solvotia.player.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.ScaleAnimation

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.solvotia.player.BoxsetFeed
import com.solvotia.player.FeedType
import com.solvotia.player.R
import com.solvotia.player.Utils
import com.solvotia.player.loadUrl

class BoxsetListAdapter(
    private val context: Context?,
    private val boxsetFeed: BoxsetFeed?,
    private val feedType: FeedType, val fullScreen: Boolean, val clickListener: (Int,BoxsetViewHolder) -> Unit
) : RecyclerView.Adapter<BoxsetViewHolder>() {

    val TAG = javaClass.simpleName

    /** Returns the size of the list */
    override fun getItemCount(): Int {
        // A null feed or a null item list counts as zero rows, so onBindViewHolder is never asked
        // for an item.
        return boxsetFeed?.boxsetItems?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BoxsetViewHolder {

        var itemLayout = R.layout.list_item_boxset

        // Team feeds get their own row layout and every other feed type uses the default one; both
        // must define all the ids BoxsetViewHolder looks up.
        when (feedType) {
            FeedType.team_feed -> {
                itemLayout = R.layout.list_item_boxset_team
            }
            else -> {

            }
        }

        return BoxsetViewHolder(LayoutInflater.from(parent.context).inflate(itemLayout, parent, false))
    }

    override fun onBindViewHolder(holder: BoxsetViewHolder, position: Int) {
        // Without a context Glide cannot be started, so the row keeps whatever a previous bind
        // left in it.
        if (context == null) return


        val boxsetItem = boxsetFeed?.boxsetItems?.get(position)

        holder.txtFeedName.text = boxsetItem?.name

        // In full screen the row's width follows its content; the params are assigned back so the
        // view lays itself out again.
        if (fullScreen) {
            val layoutParams = holder.layoutSize.layoutParams
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            holder.layoutSize.layoutParams = layoutParams
        }


        if (feedType == FeedType.boxset_feed) {
        } else if (feedType == FeedType.team_feed) {
            holder.txtBackground.background = null
        }

        // The first image is the background, the second one the logo. A recycled row drops the
        // previous item's pictures, and any still loading, first.
        Glide.with(context.applicationContext).clear(holder.imgFeedBackground)
        Glide.with(context.applicationContext).clear(holder.imgFeedLogo)
        // Only the first two URLs are used and any further ones are ignored; with a single URL the
        // logo stays cleared.
        boxsetItem?.images?.let {
            var idx = 0

            for (s in it) {

                if (idx == 0) {
                    var requestOptions =
                        RequestOptions.signatureOf(ObjectKey("${boxsetItem.name}_background_${Utils.lastCacheTime}"))
                    holder.imgFeedBackground.loadUrl(context.applicationContext, s, requestOptions)
                } else if (idx == 1) {
                    var requestOptions =
                        RequestOptions.signatureOf(ObjectKey("${boxsetItem.name}_logo_${Utils.lastCacheTime}"))
                    holder.imgFeedLogo.loadUrl(context.applicationContext, s, requestOptions)
                }


                idx++
            }
        }


        holder.itemView.setOnClickListener {
            // The position is captured when the row is bound, not read when it is tapped.
            clickListener.invoke(position, holder)

        }

        // Runs on every bind, so rows also fade in again as they scroll back into view.
        setFadeAnimation(holder.itemView)
    }

    private fun setFadeAnimation(view: View) {
        val anim = AlphaAnimation(0.0f, 1.0f)
        anim.duration = 1000
        view.startAnimation(anim)
    }

    private fun setScaleAnimation(view: View) {
        // Grows the view from nothing to full size around its centre over one second.
        val anim = ScaleAnimation(
            0.0f,
            1.0f,
            0.0f,
            1.0f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
        anim.duration = 1000
        view.startAnimation(anim)
    }
}
