/*
 * Lists the user's favourite items from the shared Utils.listPreferites list, showing title,
 * duration, categories, release date and a thumbnail, and passes a tapped item to clickListener.
 * addItem and removeItem change that shared list, save it with Utils.saveStorage and then notify
 * only the affected row, so the list and the adapter stay in step.
 */
package com.solvotia.player.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import androidx.recyclerview.widget.RecyclerView
import com.solvotia.player.ItemData
import com.solvotia.player.R
import com.solvotia.player.Utils
import com.solvotia.player.loadUrl
import java.text.ParseException
import java.text.SimpleDateFormat

class FavouritesAdapter(private val context: Context?,
                        val clickListener: (item: ItemData) -> Unit) :
        RecyclerView.Adapter<FavouritesViewHolder>() {

  val TAG = javaClass.simpleName

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavouritesViewHolder {

    val view: View = LayoutInflater.from(parent.context).inflate(R.layout.list_item_favourite,
                                                                 parent, false)
    return FavouritesViewHolder(view)
  }

  override fun onBindViewHolder(holder: FavouritesViewHolder, position: Int) {

    // Without a context no fields are set, so a recycled row keeps its previous content.
    if (context == null) return

    val item = Utils.listPreferites?.get(position)

    holder.txtTitle.text = item?.metaData?.title
    holder.txtDuration.text = Utils.convertSecondsToHMmSs(item?.metaData?.videoDuration!!)

    holder.txtSection.text = item.metaData?.corecategories?.joinToString(separator = ", ")
    // Null or empty categories leave the text empty, which hides the field.
    holder.txtSection.visibility = if (holder.txtSection.text.isEmpty()) View.GONE else View.VISIBLE

    if (item.publicationData?.releaseFrom != null) {
      // The input must match this pattern, with seconds and no zone; anything else throws
      // ParseException and the subtitle is hidden.
      val sdfIn = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
      val sdfOut = SimpleDateFormat("dd MMM yyyy")

      try {
        val d = sdfIn.parse(item.publicationData?.releaseFrom)

        holder.txtSubtitle.visibility = View.VISIBLE
        holder.txtSubtitle.text = sdfOut.format(d)
      } catch (ex: ParseException) {
        holder.txtSubtitle.visibility = View.GONE
        holder.txtSubtitle.text = ""
      }
    } else {
      holder.txtSubtitle.visibility = View.GONE
      holder.txtSubtitle.text = ""
    }

    // The requested width is the view's measured width, which is 0 if the view has not been laid
    // out yet.
    val url = item.mediaData?.thumbnailUrl + "width/" + holder.imgThumb.measuredWidth
    holder.imgThumb.loadUrl(context.applicationContext, url)

    holder.itemView.setOnClickListener {
      clickListener(item)
    }

    // Every bind, including the rebind of a recycled row while scrolling, restarts the one-second
    // fade from fully transparent.
    setFadeAnimation(holder.itemView)
  }

  override fun getItemCount(): Int {
    Log.d(TAG, "SIZE FAVOURITE LIST ${Utils.listPreferites?.size ?: 0}")
    return Utils.listPreferites?.size ?: 0
  }

  fun getItem(position: Int): ItemData? {
    return Utils.listPreferites?.get(position)
  }

  fun addItem(position: Int, favourite: ItemData) {
    Utils.listPreferites?.add(position, favourite)

    Utils.saveStorage()
    notifyItemInserted(position)
  }

  fun removeItem(position: Int) {
    Utils.listPreferites?.removeAt(position)

    Utils.saveStorage()
    notifyItemRemoved(position)
  }

  /**
   * Add a fade-in animation to the view
   * @param view
   */
  private fun setFadeAnimation(view: View) {
    val anim = AlphaAnimation(0.0f, 1.0f)
    anim.duration = 1000
    view.startAnimation(anim)
  }
}
