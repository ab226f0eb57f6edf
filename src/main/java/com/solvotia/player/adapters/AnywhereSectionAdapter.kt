/*
 * Shows a section's items in a RecyclerView, with an optional trailing "show more" footer row that
 * fetches the next page and appends it. getItemViewType treats positions inside itemData as normal
 * rows and any later position as the footer, and getItemCount decides from pagingData and the
 * layout whether that footer exists. Binding a normal row fills its text, date and thumbnail, and
 * also updates the shared Utils.lastAnywhere and lastAnywhereSection with the newest release seen
 * so far. A footer click builds a paged URL and calls ApiService, and the callback passes the
 * result to addItemData, which changes the section in place and notifies the adapter.
 */
package com.solvotia.player.adapters

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import androidx.recyclerview.widget.RecyclerView
import com.solvotia.player.ApiService
import com.solvotia.player.ItemData
import com.solvotia.player.PagingData
import com.solvotia.player.R
import com.solvotia.player.Section
import com.solvotia.player.Utils
import com.solvotia.player.loadUrl
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * sectionAnywhere is changed in place by addItemData, so whoever else holds the same Section sees
 * the appended items and the new paging.
 */
class AnywhereSectionAdapter(
    private val context: Context?,
    private var sectionAnywhere: Section?,
    private val layoutResId: Int,
    var feedUrl: String?,
    val darkBackground: Boolean = false,
    val clickListener: (Int, ItemData) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val TAG = javaClass.simpleName

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        // Any view type other than NORMAL gets the footer layout.
        if (viewType == CellType.NORMAL.ordinal) {
            val view = inflater.inflate(layoutResId, parent, false)
            return AnywhereSectionViewHolder(view)
        }
        val view = inflater.inflate(R.layout.list_item_anywhere_more, parent, false)
        return AnywhereMoreViewHolder(view)
    }

    override fun getItemViewType(position: Int): Int {
        // With 10 items, positions 0 to 9 are normal rows and position 10 is the footer.
        var numberItem = sectionAnywhere?.itemData?.size ?: 0
        return if (position < numberItem) {
            CellType.NORMAL.ordinal
        } else {
            CellType.FOOTER.ordinal
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

        // Without a context nothing is bound, so a recycled row keeps its old content.
        if (context == null) return

        if (getItemViewType(position) == CellType.NORMAL.ordinal) {

            val holder = viewHolder as AnywhereSectionViewHolder

            val itemData = sectionAnywhere?.itemData?.get(position)

            holder.txtTitle.text = itemData?.metaData?.title
            holder.txtDuration.text = Utils.convertSecondsToHMmSs(itemData?.metaData?.videoDuration!!)

            // Colors are only forced to white here, so rows in a light adapter keep the colors
            // from their layout.
            if (darkBackground) {
                holder.run {
                    txtSection.setTextColor(Color.WHITE)
                    txtTitle.setTextColor(Color.WHITE)
                    txtSubtitle.setTextColor(Color.WHITE)
                }
            }

            // The list_item_anywhere layout never shows categories; other layouts show them joined
            // with ", ".
            if (layoutResId == R.layout.list_item_anywhere) {
                holder.txtSection.visibility = View.GONE
            } else {
                holder.txtSection.text = itemData.metaData.corecategories.joinToString()
                // Check if no category, set gone textView; a recycled row gets it back otherwise
                if (holder.txtSection.text.isEmpty()) {
                    holder.txtSection.visibility = View.GONE
                } else {
                    holder.txtSection.visibility = View.VISIBLE
                }
            }

            // The input pattern has no zone, so dates are read in the device time zone, and text
            // after the seconds is ignored; "2021-03-04T10:00:00" is shown as "04 Mar 2021", with
            // the month name from the default locale.
            val simpleInputDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            val formatDate = SimpleDateFormat("dd MMM yyyy")
            var startDate: Date? = null

            // Every branch sets both visibility and text, so a recycled row never shows the
            // previous item's date.
            if (itemData.publicationData.releaseFrom != null) {
                try {
                    startDate = simpleInputDate.parse(itemData.publicationData.releaseFrom)
                    holder.txtSubtitle.visibility = View.VISIBLE
                    holder.txtSubtitle.text = formatDate.format(startDate)
                } catch (ex: ParseException) {
                    holder.txtSubtitle.visibility = View.GONE
                    holder.txtSubtitle.text = ""
                }
            } else {
                holder.txtSubtitle.visibility = View.GONE
                holder.txtSubtitle.text = ""
            }

            // The width is added as a path segment, for example a thumbnailUrl ending in "thumb/"
            // becomes "thumb/width/320"; measuredWidth is 0 if the view has not been measured yet.
            val thumbnailUrl = itemData.mediaData.thumbnailUrl + "width/" + holder.imgThumb.measuredWidth
            holder.imgThumb.loadUrl(context.applicationContext, thumbnailUrl)
            // The position is captured at bind time; pages are only appended at the end, so
            // positions of rows already bound do not shift.
            holder.itemView.setOnClickListener {
                clickListener(position, itemData)
            }

            // The fade restarts on every bind, including rebinds while scrolling.
            setFadeAnimation(holder.itemView)

            // Remember the most recently released item as the last anywhere item
            if (startDate != null) {
                // Case for current itemData later than last one
                if (Utils.lastAnywhere != null) {
                    // Only a strictly later date replaces the stored item, so among equal dates
                    // the first one bound stays.
                    if (startDate > simpleInputDate.parse(Utils.lastAnywhere!!.publicationData.releaseFrom)) {
                        Utils.lastAnywhere = itemData
                        Utils.lastAnywhereSection = sectionAnywhere
                        // This writes feedUrl into the shared Section object itself, not into a
                        // copy.
                        Utils.lastAnywhereSection?.url = feedUrl
                    }
                } else {
                    // The first dated item that is bound fills the empty slot.
                    Utils.lastAnywhere = itemData
                    Utils.lastAnywhereSection = sectionAnywhere
                    Utils.lastAnywhereSection?.url = feedUrl
                }
            }

        } else {

            val holder = viewHolder as AnywhereMoreViewHolder

            holder.btnShowMore.setOnClickListener {

                // The loading bar stays visible until the request callback hides it.
                holder.barLoading.visibility = View.VISIBLE

                val feedId = sectionAnywhere?.id
                // With pageIndex 0 and pageSize 20 the request asks for pageIndex=1&pageSize=20.
                val nextPageIndex = sectionAnywhere?.pagingData?.pageIndex?.plus(1)
                val pageSize = sectionAnywhere?.pagingData?.pageSize

                val url: String
                // A section id means a feed request such as
                // feedUrl?section=7&pageIndex=1&pageSize=20; without one, feedUrl is treated as a
                // search URL.
                if (feedId != null) {
                    url = "$feedUrl?section=$feedId&pageIndex=$nextPageIndex&pageSize=$pageSize"
                    ApiService.getAnywhereFeed(url) {

                        holder.barLoading.visibility = View.GONE

                        // Base case in response when nothing or arrive end of page
                        val nextAnywhereItem = it?.sections?.firstOrNull()?.itemData
                        // Only the first section of the feed response is used.
                        val nextAnywhereSection = it?.sections?.firstOrNull()

                        if (nextAnywhereItem != null && nextAnywhereSection?.pagingData != null) {

                            addItemData(nextAnywhereSection.itemData!!, nextAnywhereSection.pagingData!!)

                            // Case finish pageCount -> stop showing more item
                            if ((nextAnywhereSection.pagingData?.pageIndex ?: 0L) >= (nextAnywhereSection.pagingData?.pageCount ?: 0L) - 1) {
                                // With pageIndex 4 and pageCount 5, 4 >= 4 holds, so the button
                                // hides after the last page.
                                holder.btnShowMore.visibility = View.GONE
                            } else {
                                holder.btnShowMore.visibility = View.VISIBLE
                            }
                        }
                    }
                } else {
                    // "…?q=cat&pageIndex=1&pageSize=20" becomes "…?q=cat" and then gets
                    // "&pageIndex=2&pageSize=20"; without "&pageIndex" the whole feedUrl is kept.
                    val searchUrl = feedUrl?.substringBefore("&pageIndex")
                    url = "$searchUrl&pageIndex=$nextPageIndex&pageSize=$pageSize"
                    ApiService.getSearchingFeed(url) {

                        holder.barLoading.visibility = View.GONE

                        // Base case in response when nothing or arrive end of page
                        val nextAnywhereItem = it?.itemData
                        val nextAnywhereSection = it

                        if (nextAnywhereItem != null && nextAnywhereSection?.pagingData != null) {

                            addItemData(nextAnywhereSection.itemData!!, nextAnywhereSection.pagingData!!)

                            // Case finish pageCount -> stop showing more item
                            if ((nextAnywhereSection.pagingData?.pageIndex ?: 0L) >= (nextAnywhereSection.pagingData?.pageCount ?: 0L) - 1) {
                                holder.btnShowMore.visibility = View.GONE
                            } else {
                                holder.btnShowMore.visibility = View.VISIBLE
                            }
                        }
                    }
                }
                Log.d(TAG, "FEED URL: $url")
            }

            // Check case for search more and cannot find anymore
            if (feedUrl == null) {
                // This runs after the listener is set on every bind, so a null feedUrl hides the
                // button whatever the paging says.
                holder.btnShowMore.visibility = View.GONE
            }
        }
    }

    /**
     * With pagingData null the test is 0 >= -1, so there is no footer; with pageIndex 0 and
     * pageCount 3 it is 0 >= 2, so one footer row is added unless this is the home layout.
     */
    override fun getItemCount(): Int {
        // Check out of paging count
        if ((sectionAnywhere?.pagingData?.pageIndex ?: 0L) >= (sectionAnywhere?.pagingData?.pageCount ?: 0L) - 1) return sectionAnywhere?.itemData?.size ?: 0

        // Home section -> no footer
        return (sectionAnywhere?.itemData?.size ?: 0) + if (layoutResId == R.layout.list_item_anywhere) 0 else 1
    }

    /**
     * Appends a fetched page and replaces the paging info; the new paging decides whether the
     * footer remains.
     */
    fun addItemData(items: List<ItemData>, newPagination: PagingData) {
        // Add and update last position item data
        val start = sectionAnywhere?.itemData?.size ?: 0
        // hadFooter must be read before the list and paging change, because itemCount depends on
        // both.
        val hadFooter = itemCount > start
        sectionAnywhere?.itemData?.addAll(items)

        // Change new pagination info for section
        sectionAnywhere?.pagingData = newPagination

        notifyItemRangeInserted(start, items.size)
        // The last page drops the "show more" footer
        if (hadFooter && itemCount == start + items.size) notifyItemRemoved(itemCount)
    }

    /**
     * Fades the row from invisible to fully opaque over 1000 ms.
     */
    private fun setFadeAnimation(view: View) {
        val anim = AlphaAnimation(0.0f, 1.0f)
        anim.duration = 1000
        view.startAnimation(anim)
    }
}
